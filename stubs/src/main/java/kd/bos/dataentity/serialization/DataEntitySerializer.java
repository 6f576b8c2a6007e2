// Stand-in for the platform: an object as text (JSON) and back, the type naming the class.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;

public final class DataEntitySerializer {

    private DataEntitySerializer() {
    }

    /** Reads JSON text of an object; the type is OrmUtils.getDataEntityType(SomeClass.class). */
    public static Object deSerializerFromString(String text, IDataEntityType type) {
        try {
            return JSON.parseObject(text, Class.forName(type.getName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + type.getName(), e);
        }
    }
}
