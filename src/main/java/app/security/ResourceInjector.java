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
   * Maps each nested class of <package>.R by its simple name, such as "string", to the class.
   * Returns null if that R class is absent.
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
      // Nested class names look like pkg.R$string, so path[1] is the resource type.
      String[] path = classes[i].getName().split("\\$");
      mapper.put(path[1], classes[i]);
    }
    return mapper;
  }

  /**
   * 将依赖库中 TR 类的所有资源字段替换为上层 APP 传入的 context 中的值
   */
  public static void injectResources(Context context) {
    Resources context_r = context.getResources();
    String packageName = context.getApplicationInfo().packageName;
    HashMap appR = null;

    try {
      Class tRClass = TR.class;
      Class[] tRClasses = tRClass.getClasses();

      Class string = null;

      for (int i = 0, len = tRClasses.length; i < len; ++i) {
        Class tRClass2 = tRClasses[i];
        String[] path = tRClass2.getName().split("\\$");
        String name = path[1];

        if (name.equals("string")) {
          string = tRClass2;
        }

        Field[] tRFields = tRClass2.getFields();
        for (int j = 0, fieldLen = tRFields.length; j < fieldLen; ++j) {
          Field tRField = tRFields[j];
          if (tRField.isSynthetic()) {
            continue;
          }
          if (tRField.getName().equals("serialVersionUID")) {
            continue;
          }
          try {
            // getIdentifier returns 0 when the app package has no resource of this name and type.
            int id = context_r.getIdentifier(tRField.getName(), name, packageName);
            if (id == 0) {
              // not in the app's resources: fall back to the app's R class
              if (appR == null) {
                appR = collectRClasses(context);
              }
              // If collectRClasses returned null, this throws, and only this field is skipped by
              // the catch below.
              Class field = (Class) appR.get(name);
              Debug.d("ResourcesUtil", "init field " + tRField.getName() + " = " + id + " , from " + name);
              id = field.getField(tRField.getName()).getInt(null);
              Debug.d("ResourcesUtil", "init field " + tRField.getName() + " = " + id + " , from " + name + " finish");
            } else {
              Debug.d("ResourcesUtil", "init field " + tRField.getName() + " = " + id + " , from " + id);
            }
            // The static TR field is overwritten, so TR ids are valid only after this has run.
            tRField.set(null, id);
          } catch (Exception e) {
            Debug.w("ResourcesUtil", "res tivic_" + tRField.getName() + " not found");
            Debug.w(e);
          }
        }
      }

      // 处理 TivicloudString 特殊逻辑：遍历并设置字符串
      Field[] tSFields = TivicloudString.class.getFields();
      for (int i = 0, len = tSFields.length; i < len; ++i) {
        Field tS = tSFields[i];
        if (tS.isSynthetic()) {
          continue;
        }
        if (tS.getName().equals("serialVersionUID")) {
          continue;
        }
        try {
          // Field X takes the text of string resource tivic_X. If TR had no string class, each
          // field fails here and is skipped.
          Field field = string.getField("tivic_" + tS.getName());
          int id = field.getInt(null);
          Debug.d("ResourcesUtil", " init field " + tS.getName() + " = " +
              context_r.getString(id) + " , from " + context_r.getString(id));
          tS.set(null, context_r.getString(id));
        } catch (Exception e) {
          Debug.w("ResourcesUtil", "string tivic_" + tS.getName() + " not found");
          Debug.w(e);
        }
      }
    } catch (Exception e) {
      Debug.w("ResourcesUtil", " init res error：");
      Debug.w(e);
      // Reached only by errors outside the per-field catches, such as a nested class name without
      // '$'.
      throw new RuntimeException("TivicloudPlatform Init Failed : Cannot find R class of Context : " + context.getApplicationInfo().packageName);
    }
  }

  /**
   * 获取指定名称的资源 ID
   */
  public static int getResourceId(Resources res, String packageName, String type, String name) {
    return res.getIdentifier(name, type, packageName);
  }
}
