/*
 * Resolves the credit setting that applies to an organization and returns the display sign for one
 * credit level, together with the setting's attention point. getCreditSettingInfo loads every
 * fircm_creditsetting visible to the org and sorts each row into a bucket by its control strategy.
 * A privatized row wins outright; otherwise the newest allocated row is used, and failing that the
 * newest shared row. filterDataByPriority picks the newest row of a bucket, and
 * createCreditSettingDTO reads the entry that matches the level. When no setting or no matching
 * level is found, an empty CreditSettingDTO is returned.
 */
package kd.fi.fircm.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fircm.business.helper.pojo.CreditSettingDTO;
import kd.fi.fircm.enums.CtrlStrategyEnum;

/*信用设置帮助类*/
public class CreditSettingHelper {

  /**  * getCreditSettingInfo:获取信用设置下关注点和展示符号
   */
  public static CreditSettingDTO getCreditSettingInfo(long orgId, String creditType) {
    QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("fircm_creditsetting", orgId);
    Map<Object, DynamicObject> map =  BusinessDataServiceHelper.loadFromCache("fircm_creditsetting",
        "createtime,ctrlstrategy,attentionpoint,entryentity.creditlevel,entryentity.sign",
        qfilter.toArray());
    DynamicObject[] results = map.values().toArray(new DynamicObject[]{});
    if (results.length <= 0) {
      //没有信用设置时返回空对象
      return  new CreditSettingDTO();
    }
    // result holds the first privatized setting met in the map's iteration order; the two lists
    // collect fallback candidates.
    DynamicObject result = null;
    boolean isAllocate = false;
    List<DynamicObject> allocatedArr = new ArrayList<>(results.length);
    List<DynamicObject> sharedArr = new ArrayList<>(results.length);
    for(DynamicObject dy_:results){
      String ctrlStrategy = dy_.getString("ctrlstrategy");
      // A privatized setting ends the scan at once, so rows after it are never bucketed.
      if(StringUtils.equals(CtrlStrategyEnum.PRIVATIZATION.getValue(),ctrlStrategy)){
        result= dy_;
        break;
      }

      if(StringUtils.equals(CtrlStrategyEnum.ALLOCATION_STEP_BY_STEP.getValue(),ctrlStrategy)
          || StringUtils.equals(CtrlStrategyEnum.ALLOCATION_FREE.getValue(),ctrlStrategy)){
        allocatedArr.add(dy_);
        isAllocate =true;
      }

      // Because && binds tighter than ||, a GLOBAL_SHARED row is collected only while no
      // allocation row has been seen, while a GLOBAL_SHARED_SCOPE row is always collected; the
      // shared list is read only when no allocation row exists.
      if(!isAllocate && StringUtils.equals(CtrlStrategyEnum.GLOBAL_SHARED.getValue(),ctrlStrategy)
          || StringUtils.equals(CtrlStrategyEnum.GLOBAL_SHARED_SCOPE.getValue(),ctrlStrategy)){
        sharedArr.add(dy_);
      }
    }
    if(result!=null){
      return  createCreditSettingDTO(result, creditType);
    }
    if(!CollectionUtils.isEmpty(allocatedArr)){
      return  filterDataByPriority(creditType, allocatedArr);
    }
    if(!CollectionUtils.isEmpty(sharedArr)){
      return filterDataByPriority(creditType, sharedArr);
    }
    return  new CreditSettingDTO();
  }


  /**
   * Callers pass only non-empty lists, so get(0) is safe. Rows are sorted by createtime, newest
   * first: of rows created at 09:00 and 10:00, the 10:00 row is used.
   */
  private static CreditSettingDTO filterDataByPriority(String creditType,
                                                      List<DynamicObject> allocatedArr) {
    List<DynamicObject> currentArr = allocatedArr.stream().sorted(Comparator.comparing(dy ->
        dy.getDate("createtime"), Comparator.reverseOrder())).collect(Collectors.toList());
    return  createCreditSettingDTO(currentArr.get(0),creditType);

  }

  private static CreditSettingDTO createCreditSettingDTO(DynamicObject dy, String creditType) {
    DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
    // Keeps only entry rows whose credit level number equals creditType; the first such row
    // supplies the sign. With no such row the DTO is empty.
    List<DynamicObject> dys = entryEntity.stream().
        filter(
            dy_->StringUtils.equals(  dy_.getString("creditlevel.number"),
                creditType
            )).collect(Collectors.toList());
    if (dys.isEmpty()) {
      return new CreditSettingDTO();
    }
    DynamicObject current = dys.get(0);
    String sign = current.getString("sign");
    // The attention point comes from the setting header, not from the matched entry row.
    String attentionPoint = dy.getString("attentionpoint");
    return new CreditSettingDTO(sign,attentionPoint);
  }

}
