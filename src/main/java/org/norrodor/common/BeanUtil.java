package org.norrodor.common;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DataType;

/**
 * Utilidades para leer y asignar las propiedades de JavaBeans.
 */
public class BeanUtil {

  private BeanUtil() {
    // no hace falta
  }

  /**
   * Propiedades del bean (sin "class"), con su nombre como clave.
   */
  public static Map<String, BeanProperty> getBeanProperties(Class clazz) {
    PropertyDescriptor[] propertyDescriptors;
    try {
      propertyDescriptors = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
    }
    catch (IntrospectionException ex) {
      throw new RuntimeException("No se han podido obtener las propiedades de la clase '" + clazz.getName() + "'", ex);
    }

    Map<String, BeanProperty> beanProperties = new LinkedHashMap<String, BeanProperty>();
    for (int i = 0; i < propertyDescriptors.length; i++) {
      if (propertyDescriptors[i].getName().equals("class"))
        continue;
      beanProperties.put(propertyDescriptors[i].getName(), new BeanProperty(propertyDescriptors[i]));
    }
    return beanProperties;
  }

  /**
   * Asigna al bean cada propiedad escribible de tipo primitivo o String cuyo nombre es una clave del
   * map, convirtiendo el valor al tipo de la propiedad. Ejemplo: "5000" en una propiedad int.
   */
  public static void loadBeanPrimitivePropertiesFromMap(Map map, Object bean) {
    Iterator<BeanProperty> it = getBeanProperties(bean.getClass()).values().iterator();
    while (it.hasNext()) {
      BeanProperty beanProperty = it.next();
      if (beanProperty.isWritable()
          && (beanProperty.getType().isPrimitive() || beanProperty.getType() == String.class)
          && map.containsKey(beanProperty.getName())) {
        beanProperty.setValue(bean, map.get(beanProperty.getName()));
      }
    }
  }

  /**
   * Convierte el valor al tipo indicado cuando éste es primitivo, wrapper o String y el valor es de
   * otro tipo. En cualquier otro caso retorna el valor tal cual.
   */
  private static Object convertValue(Object value, Class type) {
    if (value == null)
      return null;
    for (DataType dataType : new DataType[]{DataType.DT_STRING, DataType.DT_INT, DataType.DT_LONG, DataType.DT_FLOAT, DataType.DT_DOUBLE}) {
      if (type == dataType.toJavaTypeFromDataType() || (type.isPrimitive() && getWrapper(type) == dataType.toJavaTypeFromDataType()))
        return DLConvert.getObjectFromLegacyObject(value, dataType);
    }
    if (type == boolean.class || type == Boolean.class)
      return Boolean.valueOf(Convert.getBooleanFromObject(value));
    return value;
  }

  /**
   * El wrapper de un tipo primitivo numérico.
   */
  private static Class getWrapper(Class type) {
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == float.class) return Float.class;
    if (type == double.class) return Double.class;
    return type;
  }

  /**
   * Una propiedad de un bean.
   */
  public static class BeanProperty {
    private PropertyDescriptor _propertyDescriptor;

    BeanProperty(PropertyDescriptor propertyDescriptor) {
      _propertyDescriptor = propertyDescriptor;
    }

    public String getName() {
      return _propertyDescriptor.getName();
    }

    public Class getType() {
      return _propertyDescriptor.getPropertyType();
    }

    public boolean isWritable() {
      return _propertyDescriptor.getWriteMethod() != null;
    }

    /**
     * Asigna el valor al bean, convirtiéndolo antes al tipo de la propiedad si ésta es primitiva,
     * wrapper o String. Ejemplo: un Long o "12" en una propiedad int.
     */
    public void setValue(Object bean, Object value) {
      if (!isWritable())
        throw new RuntimeException("La propiedad '" + getName() + "' de la clase '" + bean.getClass().getName() + "' no se puede escribir");
      Object typedValue = convertValue(value, getType());
      try {
        _propertyDescriptor.getWriteMethod().invoke(bean, new Object[] { typedValue });
      }
      catch (InvocationTargetException ex) {
        throw new RuntimeException("Falló al asignar la propiedad '" + getName() + "' de la clase '" + bean.getClass().getName() + "'", ex.getCause());
      }
      catch (IllegalAccessException | IllegalArgumentException ex) {
        throw new RuntimeException("Falló al asignar la propiedad '" + getName() + "' de la clase '" + bean.getClass().getName() + "' con el valor '" + value + "'", ex);
      }
    }
  }
}
