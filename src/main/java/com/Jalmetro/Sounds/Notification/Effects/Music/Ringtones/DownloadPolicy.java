package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

/**
 * Decides whether the cache may download or delete files: only while external storage is mounted
 * writable.
 */
final class DownloadPolicy
{
   static boolean isAllowed()
   {
      // A read-only mount or a removed card gives false, so no download or delete is started then.
      return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
   }
}
