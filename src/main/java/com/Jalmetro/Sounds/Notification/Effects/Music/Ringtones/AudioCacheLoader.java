/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time. The static
 * read parses the saved JSON back into entries and is also called directly by AudioCacheUpdater.
 * onHandleIntent turns the outcome of read into the broadcast's event name.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file named by FILENAME into a new map, publishes it with AudioCacheService.putCache
 * under that name and broadcasts LOADED, or FILE_NOT_FOUND / ERROR. Every broadcast carries the
 * request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
   public AudioCacheLoader()
   {
      super( "AudioCacheLoader" );
   }

   /**
    * Reads a file written by AudioCacheSaver.write. Throws FileNotFoundException when it is absent.
    */
   static AudioCacheMap read( Context context, String filename ) throws IOException
   {
      // Entries go straight into m_items, so a file holding more entries than the current cache
      // size evicts the oldest ones during the load, and removeEldestEntry deletes their files.
      AudioCacheMap map = new AudioCacheMap( AudioCacheService.getCacheSize(), null );
      InputStream input = context.openFileInput( filename );
      try
      {
         ByteArrayOutputStream text = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int count;
         // read returns -1 only at the end of the stream, so the loop stops there.
         while (( count = input.read( buffer )) >= 0 )
            text.write( buffer, 0, count );

         // The whole file is decoded at once, so a multibyte UTF-8 character split across two
         // buffer reads still decodes intact.
         JSONArray entries = new JSONArray( text.toString( "UTF-8" ));
         for ( int index = 0; index < entries.length(); ++index )
         {
            JSONObject entry = entries.getJSONObject( index );
            CacheItem item = new CacheItem();
            item.path = entry.getString( "path" );
            // valueOf throws IllegalArgumentException for an unknown state name, which the catch
            // below turns into an IOException.
            item.state = CacheState.valueOf( entry.getString( "state" ));
            item.pinned = entry.getBoolean( "pinned" );
            item.progress = entry.getInt( "progress" );
            // Inserting in file order restores the oldest-first order that write saved.
            map.m_items.put( entry.getString( "key" ), item );
         }
      }
      catch ( JSONException | IllegalArgumentException err )
      {
         // Wrapping gives callers a single failure type, which onHandleIntent reports as ERROR.
         throw new IOException( err );
      }
      finally
      {
         input.close();
      }
      return map;
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      String filename = intent.getStringExtra( AudioCacheService.FILENAME_EXTRA );
      String event;
      try
      {
         AudioCacheService.putCache( filename, read( this, filename ));
         event = "LOADED";
      }
      catch ( FileNotFoundException err )
      {
         // FileNotFoundException is a subclass of IOException, so its catch must come first to be
         // reached.
         event = "FILE_NOT_FOUND";
      }
      catch ( IOException err )
      {
         event = "ERROR";
      }
      Intent broadcast_intent = new Intent( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + event );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Copying the request's extras lets receivers tell which file, and which merge request, the
      // result belongs to.
      broadcast_intent.putExtras( intent );
      LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast_intent );
   }
}
