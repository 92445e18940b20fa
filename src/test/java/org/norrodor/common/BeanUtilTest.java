/*
 * Checks that BeanUtil discovers a bean's getter and setter properties and converts incoming
 * values to each property's type, whether it loads them from a string map or sets them one at a
 * time.
 */
package org.norrodor.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BeanUtilTest {

  public static class Bean {
    private int _timeout;
    private boolean _cyclic;
    private String _tableName;
    public int getTimeout() { return _timeout; }
    public void setTimeout(int timeout) { _timeout = timeout; }
    public boolean isCyclic() { return _cyclic; }
    public void setCyclic(boolean cyclic) { _cyclic = cyclic; }
    public String getTableName() { return _tableName; }
    public void setTableName(String tableName) { _tableName = tableName; }
  }

  @Test
  void loadsPrimitivePropertiesFromMap() {
    Map<String, Object> map = new HashMap<String, Object>();
    // The map holds text only, so "5000" and "true" must be converted to int and boolean.
    map.put("timeout", "5000");
    map.put("cyclic", "true");
    map.put("tableName", "BL_LOCK");
    // A key with no matching property is ignored and does not throw.
    map.put("unknown", "x");
    Bean bean = new Bean();
    BeanUtil.loadBeanPrimitivePropertiesFromMap(map, bean);
    assertEquals(5000, bean.getTimeout());
    assertTrue(bean.isCyclic());
    assertEquals("BL_LOCK", bean.getTableName());
  }

  @Test
  void setValueConvertsToPropertyType() {
    Map<String, BeanUtil.BeanProperty> properties = BeanUtil.getBeanProperties(Bean.class);
    // The getClass getter is not reported as a property.
    assertFalse(properties.containsKey("class"));
    Bean bean = new Bean();
    // A Long is narrowed to the int property, so 12 arrives as 12.
    properties.get("timeout").setValue(bean, Long.valueOf(12));
    assertEquals(12, bean.getTimeout());
    // An Integer written to a String property is converted to its text, "7".
    properties.get("tableName").setValue(bean, Integer.valueOf(7));
    assertEquals("7", bean.getTableName());
  }
}
