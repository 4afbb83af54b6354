/*
 * Reflection lookups that start at an object's own class and climb each superclass. They return
 * the first declared field or method with the name, made accessible, so private members of a
 * parent class can be reached. Once getSuperclass returns null past Object with no match, they
 * throw.
 */
package util.reflect.access;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射查找工具
 */
public final class ReflectHelper {

    /**
     * Finds a member in the instance's class or, failing that, in its superclasses, and makes it
     * accessible.
     */
    public static final class Lookup {

        public static Field findField(Object instance, String name) throws NoSuchFieldException {
            // The nearest class wins, so a subclass field hides a parent's field of the same name.
            for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Field field = clazz.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException e) {
                    // 继续查找父类
                }
            }
            throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
        }

        public static Method findMethod(Object instance, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
            for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    // getDeclaredMethod needs the exact parameter types, so a same-named overload
                    // with other types does not stop the climb to the parent.
                    Method method = clazz.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException e) {
                    // 继续查找父类
                }
            }
            throw new NoSuchMethodException("Method " + name + " not found in " + instance.getClass());
        }
    }
}
