// Stand-in for the icepick library: saves and restores @State fields through the class's generated $$Icepick injector.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class Icepick {
  private static final Injector.Object<java.lang.Object> NO_OP = new Injector.Object<java.lang.Object>();
  private static final Map<Class<?>, Injector.Object<java.lang.Object>> INJECTORS =
      new HashMap<Class<?>, Injector.Object<java.lang.Object>>();

  private Icepick() {
  }

  public static void saveInstanceState(java.lang.Object target, Bundle state) {
    injectorFor(target.getClass()).save(target, state);
  }

  public static void restoreInstanceState(java.lang.Object target, Bundle state) {
    if (state != null) {
      injectorFor(target.getClass()).restore(target, state);
    }
  }

  // Finds <Class>$$Icepick, walking up the superclasses; framework classes have none.
  @SuppressWarnings("unchecked")
  private static synchronized Injector.Object<java.lang.Object> injectorFor(Class<?> cls) {
    Injector.Object<java.lang.Object> injector = INJECTORS.get(cls);
    if (injector != null) {
      return injector;
    }
    String name = cls.getName();
    if (name.startsWith("android.") || name.startsWith("java.")) {
      injector = NO_OP;
    } else {
      try {
        injector = (Injector.Object<java.lang.Object>) Class.forName(name + "$$Icepick", true, cls.getClassLoader())
            .newInstance();
      } catch (ClassNotFoundException e) {
        injector = injectorFor(cls.getSuperclass());
      } catch (Exception e) {
        throw new RuntimeException("Unable to create the state injector for " + name, e);
      }
    }
    INJECTORS.put(cls, injector);
    return injector;
  }
}
