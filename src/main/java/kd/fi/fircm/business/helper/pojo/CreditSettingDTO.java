/*
 * Carries the display sign and attention point resolved by CreditSettingHelper; the no-argument
 * constructor leaves both null, which that helper returns when no setting or matching credit level
 * is found.
 */
package kd.fi.fircm.business.helper.pojo;

import java.io.Serializable;

/**信用设置*/
public class CreditSettingDTO implements  Serializable{

  public static final long serialVersionUID  = 1L;
  /**展示符号 */
  private String sign;
  /** 关注点 */
  private String  attentionPoint;

  public CreditSettingDTO() {
  }

  public CreditSettingDTO(String sign, String attentionPoint) {
    this.sign = sign;
    this.attentionPoint = attentionPoint;
  }


  public String getSign() {
    return sign;
  }

  public void setSign(String sign) {
    this.sign = sign;
  }

  public String getAttentionPoint() {
    return attentionPoint;
  }

  public void setAttentionPoint(String attentionPoint) {
    this.attentionPoint = attentionPoint;
  }

}
