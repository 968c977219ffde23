/*
 * Loads each path in a comma-separated dex list through DexFile's five-parameter loadDex, found by
 * reflection, and prepends each result to the target class loader's pathList.dexElements array, so
 * lookups see these classes before the entries already there. doFixClassLoader opens every dex
 * first and aborts if any fails. addDexFileToDexPathList then wraps each dex in a
 * DexPathList$Element via makeDexElement and inserts it with addObjToArrayField. Because each
 * insert goes to index 0, "a.dex,b.dex" ends as [b, a, ...old elements].
 */
package com.ali.preverify;

import android.util.Log;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.zip.ZipFile;

public class FixClassLoader {

    private static String TAG = "RecordLog";

    public FixClassLoader() {
    }

    /**
     * With clazz null the runtime class of srcobject is used, and null is returned if both are
     * null. Declared fields are searched up the superclass chain, so a private field of a
     * superclass is found and made accessible. The exception names the class the search started
     * from.
     */
    private static Field getField(Class<?> clazz, Object srcobject, String fieldName) throws NoSuchFieldException {
        if (clazz == null) {
            if (srcobject == null) {
                return null;
            }

            clazz = srcobject.getClass();
        }

        Class<?> start = clazz;
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Field " + fieldName + " not found in " + start);
    }

    /**
     * The first constructor that builds an instance wins, and every argument except dexFile is
     * null or false. Failures of the first two shapes are swallowed. Only a failure of the last
     * shape becomes a RuntimeException.
     */
    private static Object makeDexElement(DexFile dexFile) {
        Object element = null;

        Class elementClz = null;

        try {
            // If the lookup fails, elementClz stays null, each getDeclaredConstructor call below
            // throws, and the method ends in the RuntimeException.
            elementClz = Class.forName("dalvik.system.DexPathList$Element");
            if (elementClz == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Constructor constructor;
        Class[] paramType = new Class[]{File.class, ZipFile.class, DexFile.class};
        Class[] paramType_1 = new Class[]{File.class, File.class, DexFile.class};
        Class[] paramType_2 = new Class[]{File.class, boolean.class, File.class, DexFile.class};

        // 依次尝试不同系统版本中 DexPathList$Element 的构造函数
        try {
            constructor = elementClz.getDeclaredConstructor(paramType_2);
            if (constructor != null) {
                constructor.setAccessible(true);
                element = constructor.newInstance(new Object[]{null, Boolean.valueOf(false), null, dexFile});
                return element;
            }
        } catch (Exception e) {
        }

        try {
            constructor = elementClz.getDeclaredConstructor(paramType_1);
            if (constructor != null) {
                constructor.setAccessible(true);
                element = constructor.newInstance(new Object[]{null, null, dexFile});
                return element;
            }
        } catch (Exception e) {
        }

        try {
            constructor = elementClz.getDeclaredConstructor(paramType);
            if (constructor != null) {
                constructor.setAccessible(true);
                element = constructor.newInstance(new Object[]{null, null, dexFile});
                return element;
            } else {
                return element;
            }
        } catch (Exception e) {
            throw new RuntimeException("make DexElement fail");
        }
    }

    /**
     * The new array keeps the old component type so field.set accepts it. Example: [A, B] with X
     * becomes [X, A, B], and the old array is left unchanged.
     */
    private static void addObjToArrayField(Object srcobject, String fieldname, Object addobject) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = getField(null, srcobject, fieldname);
        Object[] ori = (Object[]) field.get(srcobject);
        Object[] newArr = (Object[]) Array.newInstance(ori.getClass().getComponentType(), ori.length + 1);

        newArr[0] = addobject;
        System.arraycopy(ori, 0, newArr, 1, ori.length);
        field.set(srcobject, newArr);
    }

    /**
     * pathList is read again on each pass, so each insert builds on the array written by the
     * previous one. An empty list changes nothing, and a null element is skipped.
     */
    private static void addDexFileToDexPathList(ArrayList<DexFile> list, ClassLoader classLoader) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        if (list.size() != 0) {

            for (DexFile dexFile : list) {
                Object dexElement = makeDexElement(dexFile);
                if (dexElement != null) {
                    Field f = getField(null, classLoader, "pathList");
                    Object dexPathList = f.get(classLoader);
                    addObjToArrayField(dexPathList, "dexElements", dexElement);
                }
            }

        }
    }

    /**
     * Returns the first declared loadDex with exactly five parameters, or null if none exists; the
     * caller then skips the whole fix.
     */
    private static Method getLoadDexMethod() {
        Method[] methods = DexFile.class.getDeclaredMethods();
        int length = methods.length;

        for (int i = 0; i < length; ++i) {
            Method method = methods[i];
            if (method.getName().equals("loadDex") && method.getParameterTypes().length == 5) {
                method.setAccessible(true);
                return method;
            }
        }

        return null;
    }

    /**
     * 通过反射调用 DexFile 的 loadDex 加载 dex，并将其插入到 classLoader 的 dexElements 最前面
     *
     * @param dexlistInfo
     * @param oatLocalPath
     * @param classLoader
     */
    public static void doFixClassLoader(String dexlistInfo, String oatLocalPath, ClassLoader classLoader) {
        Log.e(TAG, "dexlistInfo is " + dexlistInfo);
        Log.e(TAG, "current classloader is " + FixClassLoader.class.getClassLoader().toString());
        // An empty dexlistInfo yields one empty path, which is still passed to loadDex.
        String[] dexlist = dexlistInfo.split(",");

        Method loadDex = getLoadDexMethod();

        if (loadDex == null) {
            Log.e(TAG, "not find loadDex have to skip ");
            return;
        }

        ArrayList<DexFile> list = new ArrayList<>();
        for (String dex : dexlist) {
            try {
                // The arguments are the source path, oatLocalPath as the output location, flags 0,
                // this class's own loader, and null. A null result is dropped without error.
                DexFile file = (DexFile) loadDex.invoke(null, dex, oatLocalPath, 0, FixClassLoader.class.getClassLoader(), null);
                if (file != null) {
                    list.add(file);
                }
            } catch (Exception e) {
                // Any load failure aborts before anything is inserted, leaving the class loader
                // unchanged; the dex files already opened are closed first.
                for (DexFile opened : list) {
                    try {
                        opened.close();
                    } catch (Exception closeError) {
                    }
                }
                throw new RuntimeException(e);
            }

        }

        Log.e(TAG, "dexfile list size is " + list.size());

        try {
            // Any reflection failure during insertion surfaces as a RuntimeException. Elements
            // inserted before the failure stay in the array.
            addDexFileToDexPathList(list, classLoader);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return;
    }
}
