package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app file of that name.
 * The map stays published, so the service can open it again without a load.
 */
public class AudioCacheSaver extends IntentService
{
   /**
    * This differs from AudioCacheUpdater's id 2, so the two services post separate foreground
    * notifications.
    */
   private static final int NOTIFICATION_ID = 1 ;

   public AudioCacheSaver()
   {
      super( "AudioCacheSaver" );
   }

   /**
    * The small notification that the saver and AudioCacheUpdater show while they run in the
    * foreground, on the channel AudioCacheService creates.
    */
   static Notification buildNotification( Context context )
   {
      // "audio_cache" must match the channel id that AudioCacheService creates.
      return new NotificationCompat.Builder( context, "audio_cache" )
        .setContentTitle( context.getString( R.string.status_saving_cache ))
        .setSmallIcon( android.R.drawable.stat_notify_sync )
        .build();
   }

   /**
    * The file holds a JSON array with one object per entry, oldest first.
    */
   static void write( Context context, String filename, AudioCacheMap map ) throws IOException
   {
      JSONArray entries = new JSONArray();
      try
      {
         // Entries are read under the map's lock so that no put or eviction changes the map during
         // iteration. The file is written after the lock is released.
         synchronized ( map )
         {
            for ( Map.Entry<String, CacheItem> entry : map.m_items.entrySet() )
            {
               CacheItem item = entry.getValue();
               // The field names and the enum name of the state must match what
               // AudioCacheLoader.read parses.
               entries.put( new JSONObject().put( "key", entry.getKey() ).put( "path", item.path )
                 .put( "state", item.state.name() ).put( "pinned", item.pinned ).put( "progress", item.progress ));
            }
         }
      }
      catch ( JSONException err )
      {
         throw new IOException( err );
      }
      // MODE_PRIVATE replaces any earlier content of the file.
      OutputStream output = context.openFileOutput( filename, Context.MODE_PRIVATE );
      try
      {
         output.write( entries.toString().getBytes( "UTF-8" ));
      }
      finally
      {
         output.close();
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Started through startForegroundService, so it must enter the foreground at once.
      startForeground( NOTIFICATION_ID, buildNotification( this ));
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      String filename = intent.getStringExtra( AudioCacheService.FILENAME_EXTRA );
      AudioCacheMap map = AudioCacheService.getCache( filename );
      // A name with no published map is reported as ERROR, the same as a failed write.
      String event = "ERROR";
      if ( map != null )
      {
         try
         {
            write( this, filename, map );
            event = "SAVED";
         }
         catch ( IOException err )
         {
            // The failure is reported by the ERROR broadcast below.
            ;
         }
      }
      Intent broadcast_intent = new Intent( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + event );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast_intent.putExtras( intent );
      LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast_intent );
   }
}
