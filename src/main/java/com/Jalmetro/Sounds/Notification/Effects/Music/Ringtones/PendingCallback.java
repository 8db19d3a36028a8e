package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Holds the listener an AudioCacheMap tells about every status it sets.
 */
public interface PendingCallback
{
   interface ItemStatusListener
   {
      /**
       * Called with the item's key and the state just set on it.
       */
      void setItemStatus( String key, CacheItem.CacheState state );
   }
}
