/*
 * Fills the static int fields of TR's nested classes with this app's resource ids at runtime, then
 * copies string values into TivicloudString's static fields. Each TR field is matched by name
 * through Resources.getIdentifier. When that returns 0, the app's generated R class is read by
 * reflection instead, and collectRClasses loads it only on first need. The TivicloudString pass
 * reads ids that the TR pass has just written, so the order of the two passes inside
 * injectResources matters.
 */
package app.security;

import android.content.Context;
import android.content.res.Resources;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;
import com.lorvonor.utils.TivicloudString;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 资源注入工具类，在代码初始化时直接注入 TR 类中的资源 ID
 */
public abstract class ResourceInjector {

  /**
   * Loads the class named packageName + ".R" and maps each nested class by the part after '$', so
   * com.example.R$string is stored under "string". Returns null when the R class cannot be found.
   */
  private static HashMap collectRClasses(Context context) {

    Class appR = null;
    try {
      StringBuilder rClassBuilder = new StringBuilder();
      rClassBuilder.append(context.getApplicationInfo().packageName);
      rClassBuilder.append(".");
      rClassBuilder.append("R");
      appR = Class.forName(rClassBuilder.toString());
    } catch (ClassNotFoundException e) {
      Debug.w("ResourcesUtil", "ClassNotFoundException");
      Debug.w(e);
      return null;
    }

    Class[] classes = appR.getClasses();
    HashMap mapper = new HashMap();

    for (int i = 0; i < classes.length; ++i) {
      String[] path = classes[i].getName().split("\\$");
      mapper.put(path[1], classes[i]);
    }
    return mapper;
  }

  /**
   * 将依赖库中 TR 类的所有资源字段替换为上层 APP 传入的 context 中的值
   */
  public static void injectResources(Context context) {
    Resources resources = context.getResources();
    String packageName = context.getApplicationInfo().packageName;
    HashMap appR = null;

    try {
      Class[] tRClasses = TR.class.getClasses();

      Class stringClass = null;

      for (int i = 0, len = tRClasses.length; i < len; ++i) {
        Class typeClass = tRClasses[i];
        String[] path = typeClass.getName().split("\\$");
        String type = path[1];

        if (type.equals("string")) {
          stringClass = typeClass;
        }

        Field[] tRFields = typeClass.getFields();
        for (int j = 0, fieldLen = tRFields.length; j < fieldLen; ++j) {
          Field tRField = tRFields[j];
          if (tRField.isSynthetic()) {
            continue;
          }
          if (tRField.getName().equals("serialVersionUID")) {
            continue;
          }
          // A failure for one field, including a missing R class or nested type, is logged and
          // skipped, leaving that field's value unchanged.
          try {
            int id = resources.getIdentifier(tRField.getName(), type, packageName);
            // getIdentifier returns 0 when the package has no resource of that name and type, and
            // that triggers the R-class fallback.
            if (id == 0) {
              // not in the app's resources: fall back to the app's R class
              if (appR == null) {
                appR = collectRClasses(context);
              }
              Class appTypeClass = (Class) appR.get(type);
              Debug.d("ResourcesUtil", "init field " + tRField.getName() + " = " + id + " , from " + type);
              id = appTypeClass.getField(tRField.getName()).getInt(null);
              Debug.d("ResourcesUtil", "init field " + tRField.getName() + " = " + id + " , from " + type + " finish");
            } else {
              Debug.d("ResourcesUtil", "init field " + tRField.getName() + " = " + id + " , from " + id);
            }
            // The fields are static, so the null target sets the TR value itself.
            tRField.set(null, id);
          } catch (Exception e) {
            Debug.w("ResourcesUtil", "res tivic_" + tRField.getName() + " not found");
            Debug.w(e);
          }
        }
      }

      // 处理 TivicloudString 特殊逻辑：遍历并设置字符串
      Field[] stringFields = TivicloudString.class.getFields();
      for (int i = 0, len = stringFields.length; i < len; ++i) {
        Field stringField = stringFields[i];
        if (stringField.isSynthetic()) {
          continue;
        }
        if (stringField.getName().equals("serialVersionUID")) {
          continue;
        }
        try {
          // Each TivicloudString field X takes the text of the id stored in TR's string field
          // tivic_X; for example, field exit_title reads tivic_exit_title.
          Field field = stringClass.getField("tivic_" + stringField.getName());
          int id = field.getInt(null);
          Debug.d("ResourcesUtil", " init field " + stringField.getName() + " = " +
              resources.getString(id) + " , from " + resources.getString(id));
          stringField.set(null, resources.getString(id));
        } catch (Exception e) {
          Debug.w("ResourcesUtil", "string tivic_" + stringField.getName() + " not found");
          Debug.w(e);
        }
      }
    } catch (Exception e) {
      Debug.w("ResourcesUtil", " init res error：");
      Debug.w(e);
      // An error that escapes the per-field handlers, such as one from TR.class.getClasses, ends
      // initialization with an unchecked exception.
      throw new RuntimeException("TivicloudPlatform Init Failed : Cannot find R class of Context : " + context.getApplicationInfo().packageName);
    }
  }

  /**
   * 获取指定名称的资源 ID
   */
  public static int getResourceId(Resources res, String packageName, String type, String name) {
    // Returns 0 when the named resource does not exist.
    return res.getIdentifier(name, type, packageName);
  }
}
