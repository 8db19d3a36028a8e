package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: where the downloaded file lives, what is happening to it, whether
 * it is pinned (downloaded and kept) and the playback progress shown for it.
 */
public class CacheItem
{
   public enum CacheState
   {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
   }

   /**
    * Starts as an empty string rather than null, so a blank item names no file.
    */
   public String path = "" ;
   public CacheState state = CacheState.NONE ;
   public boolean pinned ;
   public int progress ;

   /**
    * A new blank item each call, so a caller that changes it changes no shared instance.
    */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
