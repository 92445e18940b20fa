package org.norrodor.common;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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
    Class wrapper = getWrapper(type);
    if (wrapper.isInstance(value))
      return value;

    if (wrapper == String.class)
      return value.toString();
    if (wrapper == Boolean.class)
      return Boolean.valueOf(Convert.getBooleanFromObject(value));
    if (wrapper == Character.class) {
      String s = value.toString();
      if (s.length() != 1)
        throw new RuntimeException("No se puede convertir el valor '" + value + "' a un char");
      return Character.valueOf(s.charAt(0));
    }
    if (Number.class.isAssignableFrom(wrapper)) {
      if (value instanceof Number) {
        Number number = (Number) value;
        if (wrapper == Integer.class) return Integer.valueOf(number.intValue());
        if (wrapper == Long.class) return Long.valueOf(number.longValue());
        if (wrapper == Short.class) return Short.valueOf(number.shortValue());
        if (wrapper == Byte.class) return Byte.valueOf(number.byteValue());
        if (wrapper == Float.class) return Float.valueOf(number.floatValue());
        if (wrapper == Double.class) return Double.valueOf(number.doubleValue());
      }
      else if (value instanceof String) {
        String s = ((String) value).trim();
        try {
          if (wrapper == Integer.class) return Integer.valueOf(s);
          if (wrapper == Long.class) return Long.valueOf(s);
          if (wrapper == Short.class) return Short.valueOf(s);
          if (wrapper == Byte.class) return Byte.valueOf(s);
          if (wrapper == Float.class) return Float.valueOf(s);
          if (wrapper == Double.class) return Double.valueOf(s);
        }
        catch (NumberFormatException ex) {
          throw new RuntimeException("No se puede convertir el valor '" + value + "' a " + type.getName(), ex);
        }
      }
      throw new RuntimeException("No se puede convertir el valor '" + value + "' de tipo " + value.getClass().getName() + " a " + type.getName());
    }
    return value;
  }

  /**
   * El wrapper de un tipo primitivo, o el mismo tipo si no lo es.
   */
  private static Class getWrapper(Class type) {
    if (!type.isPrimitive()) return type;
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    if (type == short.class) return Short.class;
    if (type == byte.class) return Byte.class;
    if (type == char.class) return Character.class;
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
