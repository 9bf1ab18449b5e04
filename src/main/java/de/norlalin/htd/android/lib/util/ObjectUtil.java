package de.norlalin.htd.android.lib.util;

import android.os.Build;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Small helpers for null checks and hashing.
 */
public final class ObjectUtil {

   /**
    * Throws a {@link NullPointerException} if the specified object is null.
    */
   public static Object checkNotNull(Object object) {
      if (object == null) {
         throw new NullPointerException();
      }
      return object;
   }

   /**
    * Uses {@link Objects#hash(Object...)} from KitKat on, {@link Arrays#hashCode(Object[])} before.
    */
   public static int hashObjects(@Nullable Object... objects) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         return java.util.Objects.hash(objects);
      else
         return Arrays.hashCode(objects);
   }
}
