// Stand-in for the platform: base of conversion plugins; ConvertServiceHelper.pushAndSave fires their events.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;
    private BillEntityType tgtMainType;

    /** Sets the source and target entity of the conversion this plugin takes part in. */
    public void initialize(String sourceEntity, String targetEntity) {
        srcMainType = EntityMetadataCache.getDataEntityType(sourceEntity);
        MainEntityType target = EntityMetadataCache.getDataEntityType(targetEntity);
        tgtMainType = target instanceof BillEntityType ? (BillEntityType) target : new BillEntityType(targetEntity);
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }
}
