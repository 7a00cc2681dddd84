package app.milevio;

import android.content.Context;
import android.content.res.Resources;

import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;
import com.galvolin.utils.GalvolinString;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class ResourceFieldInitializer {

    /**
     * getIdentifier returns 0 when no such resource exists.
     */
    public static int getResourceId(Resources resources,String packageName,String type, String fieldName) {
        return resources.getIdentifier(fieldName, type, packageName);
    }

    private static HashMap<String, Class<?>> buildRClassMap(Context context) {
        Class<?> R = null;
        try {
            R = Class.forName(context.getPackageName() + ".R");
        } catch (ClassNotFoundException e) {
            return null;
        }
        Class<?>[] classes = R.getClasses();
        HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
        for (int i = 0; i < classes.length; i++) {
            // Keys are the nested class names after '$'. For example, "pkg.R$string" maps to
            // "string".
            map.put(classes[i].getName().split("\\$")[1], classes[i]);
        }
        return map;
    }

    /**
     * Copies resource ids into TR's static fields, then resolves GalvolinString texts through
     * them.
     */
    public static void initResources(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        try {
            // init this project own R
            HashMap<String, Class<?>> rClasssMap = null;
            Class<?> stringClass = null;

            for (Class<?> class1 : TR.class.getClasses()) {
                // class name == r.[type] ?
                String type = class1.getName().split("\\$")[1]; // TR.anim ...
                // string resources are read later via R.string.tivic_[name]
                if (type.equals("string"))
                    stringClass = class1;

                for (Field field : class1.getFields()) {
                    if (field.isSynthetic())
                        continue;
                    if (field.getName().equals("serialVersionUID") || field.getName().equals("codeEditView")
                            || field.getName().equals("CodeEditView"))
                        continue;
                    try {
                        // 获取对应的 R 资源
                        int rfield = getResourceId(resources, packageName, type, field.getName());
                        // The lookup by name failed, so the id is read from the app's R class
                        // instead. That class map is built once, at the first miss.
                        if (rfield == 0) {
                            if (rClasssMap == null) // 懒加载
                                rClasssMap = buildRClassMap(context);
                            Class<?> rClass = rClasssMap.get(type);
                            Field rField = rClass.getField(field.getName());
                            rfield = rField.getInt(null);
                            Debug.d("ResourcesUtil", "init field " + field.getName() + " = " + rfield + " ，from " + type + " by invoke");
                        }else{
                            Debug.d("ResourcesUtil", "init x field " + field.getName() + " = " + rfield + " ，from " + rfield + " by getIdentifier");
                        }
                        field.set(null, rfield);
                    } catch (Exception e) {
                        Debug.w("ResourcesUtil", "init field " + field.getName() + " failed");
                        Debug.w(e);
                    }
                }
            }
            // This loop must run after the TR loop, because it reads ids from TR's string fields
            // set above. Each field X takes R.string.tivic_X.
            for (Field field : GalvolinString.class.getFields()) {
                try {
                    if (field.isSynthetic())
                        continue;
                    if (field.getName().equals("serialVersionUID") || field.getName().equals("CodeEditView"))
                        continue;
                    // set GalvolinString field use R.string.tivic_[name]
                    int rfield = stringClass.getField("tivic_" + field.getName()).getInt(null);

                    Debug.d("ResourcesUtil", "init field " + field.getName() + " = " + rfield + " ，string =  "
                            + resources.getString(rfield));
                    field.set(null, resources.getString(rfield));
                } catch (Exception e) {
                    Debug.w("ResourcesUtil", "init field tivic_" + field.getName() + "failed");
                    Debug.w(e);
                }
            }
        } catch (Exception e) {
            Debug.e("ResourcesUtil", "init res error：");
            Debug.e(e);
            throw new RuntimeException("GalvolinPlatform Init Failed : Cannot find R class of Context : "+context.getPackageName());
        }
    }
}
