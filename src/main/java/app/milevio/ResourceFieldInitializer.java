/*
 * Fills the static int fields of TR's nested classes with this app's resource ids, then fills
 * GalvolinString's static fields with string texts. For each TR nested class, the name after '$'
 * is the resource type. Each field is looked up by name with getIdentifier, and the app's own R
 * class is the fallback when that yields 0. The string pass reads ids from TR's string class, so
 * it depends on the first pass. Per-field failures are logged and skipped.
 */
package app.milevio;

import android.content.Context;
import android.content.res.Resources;

import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;
import com.galvolin.utils.GalvolinString;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class ResourceFieldInitializer {

    public static int getResourceId(Resources resources,String packageName,String type, String fieldName) {
        return resources.getIdentifier(fieldName, type, packageName);
    }

    /**
     * Maps each nested class of <package>.R by its simple name, e.g. R$drawable under "drawable",
     * and returns null when the R class is absent.
     */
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
            HashMap<String, Class<?>> rClassMap = null;
            Class<?> stringClass = null;

            for (Class<?> trClass : TR.class.getClasses()) {
                // class name == r.[type] ?
                String type = trClass.getName().split("\\$")[1]; // TR.anim ...
                // string resources are read later via R.string.tivic_[name]
                if (type.equals("string"))
                    stringClass = trClass;

                for (Field field : trClass.getFields()) {
                    if (field.isSynthetic())
                        continue;
                    // Fields with these names are never looked up or assigned.
                    if (field.getName().equals("serialVersionUID") || field.getName().equals("codeEditView")
                            || field.getName().equals("CodeEditView"))
                        continue;
                    try {
                        // 获取对应的 R 资源
                        int resourceId = getResourceId(resources, packageName, type, field.getName());
                        // getIdentifier returns 0 when no resource matches, and the R map is then
                        // built on first need and reused for later fields. If the map comes back
                        // null, this lookup throws and only this field is skipped, and the map is
                        // built again on the next miss.
                        if (resourceId == 0) {
                            if (rClassMap == null) // 懒加载
                                rClassMap = buildRClassMap(context);
                            Class<?> rClass = rClassMap.get(type);
                            Field rField = rClass.getField(field.getName());
                            resourceId = rField.getInt(null);
                            Debug.d("ResourcesUtil", "init field " + field.getName() + " = " + resourceId + " ，from " + type + " by invoke");
                        }else{
                            Debug.d("ResourcesUtil", "init x field " + field.getName() + " = " + resourceId + " ，from " + resourceId + " by getIdentifier");
                        }
                        // These are static fields, so the receiver is null, and each gets the id
                        // found by whichever path succeeded.
                        field.set(null, resourceId);
                    } catch (Exception e) {
                        Debug.w("ResourcesUtil", "init field " + field.getName() + " failed");
                        Debug.w(e);
                    }
                }
            }
            for (Field field : GalvolinString.class.getFields()) {
                try {
                    if (field.isSynthetic())
                        continue;
                    if (field.getName().equals("serialVersionUID") || field.getName().equals("CodeEditView"))
                        continue;
                    // set GalvolinString field use R.string.tivic_[name]
                    int resourceId = stringClass.getField("tivic_" + field.getName()).getInt(null);

                    Debug.d("ResourcesUtil", "init field " + field.getName() + " = " + resourceId + " ，string =  "
                            + resources.getString(resourceId));
                    field.set(null, resources.getString(resourceId));
                } catch (Exception e) {
                    Debug.w("ResourcesUtil", "init field tivic_" + field.getName() + "failed");
                    Debug.w(e);
                }
            }
        } catch (Exception e) {
            // Any exception that escapes the per-field handlers ends initialisation with a
            // RuntimeException.
            Debug.e("ResourcesUtil", "init res error：");
            Debug.e(e);
            throw new RuntimeException("GalvolinPlatform Init Failed : Cannot find R class of Context : "+context.getPackageName());
        }
    }
}
