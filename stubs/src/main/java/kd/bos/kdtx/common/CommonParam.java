// Stand-in for the platform: the parameters handed to a service of a distributed transaction.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
