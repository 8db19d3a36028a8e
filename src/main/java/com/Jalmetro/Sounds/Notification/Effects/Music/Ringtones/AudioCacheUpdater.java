package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a map other than the service's current one: KEY becomes
 * downloaded at PATH in the map file AUDIO_CACHE_FILENAME. A map still published under that name
 * is updated as well, so a later save of it keeps the download.
 */
public class AudioCacheUpdater extends IntentService
{
   public static final String ACTION_SET_DOWNLOADED = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED" ;
   private static final int NOTIFICATION_ID = 2 ;

   public AudioCacheUpdater()
   {
      super( "AudioCacheUpdater" );
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Started through startForegroundService, so it must enter the foreground at once.
      startForeground( NOTIFICATION_ID, AudioCacheSaver.buildNotification( this ));
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      // Intents with any other action are dropped without a broadcast.
      if ( ACTION_SET_DOWNLOADED.equals( intent.getAction() ) == false )
         return;

      String filename = intent.getStringExtra( AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA );
      String key = intent.getStringExtra( AudioCacheService.KEY_EXTRA );
      String event = "ERROR";
      try
      {
         AudioCacheMap map = AudioCacheService.getCache( filename );
         // With no published map, the file is loaded, or a new empty map is started when the file
         // does not exist yet.
         if ( map == null )
         {
            try
            {
               map = AudioCacheLoader.read( this, filename );
            }
            catch ( FileNotFoundException err )
            {
               map = new AudioCacheMap( AudioCacheService.getCacheSize(), null );
            }
         }
         // These three calls create the entry if it is missing. setStatus also reaches the map's
         // status listener when one is set.
         map.setPath( key, intent.getStringExtra( AudioCacheService.PATH_EXTRA ));
         map.setDownloaded( key, true );
         map.setStatus( key, CacheState.DOWNLOADED );
         // The map is written even when it is the published one, so the file matches it.
         AudioCacheSaver.write( this, filename, map );
         event = "SAVED";
      }
      catch ( IOException err )
      {
         // Any read or write failure ends in the ERROR broadcast.
         ;
      }
      Intent broadcast_intent = new Intent( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + event );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast_intent.putExtras( intent );
      LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast_intent );
   }
}
