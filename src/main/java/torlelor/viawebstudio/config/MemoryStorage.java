/*
 * Keeps one MemoryStorage shared across activities through a weak reference, so the instance is
 * rebuilt when the garbage collector has reclaimed it. The activity-taking getInstance reuses a
 * live instance and points it at the new activity, or creates one. The no-argument getInstance
 * returns null before the first creation or after collection.
 */
package torlelor.viawebstudio.config;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.gui.BaseActivity;

public class MemoryStorage extends  BaseMemoryStorage {

  private static WeakReference<MemoryStorage> sharedInstanceRef;
  // Get the shared instance with Activity attached
  public static MemoryStorage getInstance(BaseActivity activity) {
    MemoryStorage memoryStorage = sharedInstanceRef != null ? sharedInstanceRef.get() : null;
    if (memoryStorage != null) {
      // A live instance only gets its activity weakly replaced, so the previous activity is not
      // kept alive by it.
      memoryStorage.activity = new WeakReference<>(activity);
    } else {
      memoryStorage = new MemoryStorage(activity);
      sharedInstanceRef = new WeakReference<>(memoryStorage);
    }
    return memoryStorage;
  }

  // Get the shared instance without changing the current Activity
  public static MemoryStorage getInstance() {
    return sharedInstanceRef != null ? sharedInstanceRef.get() : null;
  }

  private MemoryStorage(BaseActivity activity) {
    super(activity);
  }
}
