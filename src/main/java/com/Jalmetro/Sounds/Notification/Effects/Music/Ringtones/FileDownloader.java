/*
 * Runs each queued request on the IntentService worker thread. onHandleIntent checks the target,
 * connects, filters the response by status and MIME type, copies the body into a temp file and
 * renames it into place. Progress and outcome go out as local broadcasts named BROADCAST_PREFIX
 * plus DOWNLOADING, PROGRESS, CANCELLED, DOWNLOADED or ERROR. Cancellation crosses threads through
 * mCancelledUris: onStartCommand marks a URI on the main thread, and the copy loop checks for the
 * mark before each read.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step with a local
 * broadcast that carries the request's own extras. It never overwrites a file.
 */
public class FileDownloader extends IntentService
{
   public static final String ACTION_CANCEL = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL" ;
   private static final String BROADCAST_PREFIX = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." ;
   /**
    * Limits PROGRESS broadcasts to about four a second per download (1000 / 250).
    */
   private static final long PROGRESS_INTERVAL_MILLIS = 250 ;

   /**
    * URIs asked to cancel. onStartCommand adds them on the main thread while a download runs; the
    * CANCEL request itself is queued behind that download and removes the mark again.
    */
   private final Set<String> mCancelledUris = Collections.synchronizedSet( new HashSet<String>() );

   public FileDownloader()
   {
      super( "FileDownloader" );
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startid )
   {
      // The mark goes in here, on the main thread, because onHandleIntent is busy with the running
      // download and would reach this CANCEL request only after that download ends.
      if (( intent != null ) && ( ACTION_CANCEL.equals( intent.getAction() ) == true ))
         mCancelledUris.add( intent.getStringExtra( AudioCacheService.FROM_URI_EXTRA ));
      return super.onStartCommand( intent, flags, startid );
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent == null )
         return;

      final String from_uri = intent.getStringExtra( AudioCacheService.FROM_URI_EXTRA );
      if ( ACTION_CANCEL.equals( intent.getAction() ) == true )
      {
         mCancelledUris.remove( from_uri );
         return;
      }

      final String to_path = intent.getStringExtra( AudioCacheService.TO_PATH_EXTRA );
      File file = new File( to_path );
      if ( file.exists() == true )
      {
         broadcastError( intent, getString( R.string.download_file_exists, to_path ));
         return;
      }

      // Sent only after the target check, so a receiver never sees DOWNLOADING for a request that
      // fails because the file is already there.
      broadcast( intent, "DOWNLOADING" );

      // Written beside the target (the rule of AudioCacheMap.getTempPath) and renamed when
      // complete, so a cancelled or failed download leaves no partial file at TO_PATH.
      File temp_file = new File( to_path + ".tmp" );
      HttpURLConnection connection = null;
      try
      {
         connection = ( HttpURLConnection )new URL( from_uri ).openConnection();
         connection.setConnectTimeout( 15000 );
         connection.setReadTimeout( 15000 );
         String accept = intent.getStringExtra( AudioCacheService.ACCEPT_HEADER_EXTRA );
         if (( accept != null ) && ( accept.length() > 0 ))
            connection.setRequestProperty( "Accept", accept );

         // getResponseCode sends the request and waits for the headers. Any status but 200, such
         // as 206 or 404, is an error. No temp file exists yet at this point, and the finally
         // block below still disconnects.
         int code = connection.getResponseCode();
         if ( code != HttpURLConnection.HTTP_OK )
         {
            broadcastError( intent, getString( R.string.download_server_error, code, from_uri ));
            return;
         }

         String mime_type = connection.getContentType();
         // Keeps only the media type, lowercased, so "Audio/MPEG; charset=x" is compared as
         // "audio/mpeg". A missing header gives "", which is rejected only if the list holds "".
         mime_type = ( mime_type != null ) ? mime_type.split( ";" )[0].trim().toLowerCase( Locale.US ) : "";
         ArrayList<String> unacceptable = intent.getStringArrayListExtra( AudioCacheService.UNACCEPTABLE_MIME_TYPES_EXTRA );
         if (( unacceptable != null ) && ( unacceptable.contains( mime_type ) == true ))
         {
            broadcastError( intent, getString( R.string.download_unacceptable_type, mime_type ));
            return;
         }

         // This is -1 when the server sends no length, and that -1 is passed on unchanged as
         // TOTAL_BYTES_EXTRA.
         long total_bytes = connection.getContentLength();
         long progress_bytes = 0;
         long last_report = 0;
         boolean cancelled = false;
         InputStream input = connection.getInputStream();
         OutputStream output = new FileOutputStream( temp_file );
         try
         {
            byte[] buffer = new byte[8192];
            int count;
            // cancelled is set before each read, so a marked URI ends the loop without another
            // read. A read that is already blocked still runs until it returns or hits its 15 s
            // timeout. At end of stream read returns -1, and the loop ends with cancelled false.
            while ((( cancelled = mCancelledUris.contains( from_uri )) == false ) && (( count = input.read( buffer )) >= 0 ))
            {
               output.write( buffer, 0, count );
               progress_bytes += count;
               long now = SystemClock.elapsedRealtime();
               // last_report starts at 0 and elapsedRealtime counts from boot, so the first chunk
               // is reported at once. After that, with a read every 100 ms, a report goes out on
               // about every third read.
               if ( now - last_report >= PROGRESS_INTERVAL_MILLIS )
               {
                  last_report = now;
                  broadcastProgress( intent, progress_bytes, total_bytes );
               }
            }
         }
         finally
         {
            // Closing in finally also covers an IOException during the copy; the catch below then
            // deletes the partial temp file.
            output.close();
            input.close();
         }

         // The target is checked again here, so the rename never replaces a file that appeared
         // during the download. A failed rename gets the same file-exists error.
         if ( cancelled == true )
         {
            temp_file.delete();
            broadcast( intent, "CANCELLED" );
         }
         else if (( file.exists() == true ) || ( temp_file.renameTo( file ) == false ))
         {
            temp_file.delete();
            broadcastError( intent, getString( R.string.download_file_exists, to_path ));
         }
         else
         {
            // Sends the final count even if the throttle held it back, so the last PROGRESS shows
            // every byte before DOWNLOADED.
            broadcastProgress( intent, progress_bytes, total_bytes );
            broadcast( intent, "DOWNLOADED" );
         }
      }
      catch ( IOException err )
      {
         temp_file.delete();
         broadcastError( intent, err.toString() );
      }
      finally
      {
         if ( connection != null )
            connection.disconnect();
      }
   }

   private Intent newBroadcast( Intent request, String event )
   {
      Intent broadcast_intent = new Intent( BROADCAST_PREFIX + event );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Copies all of the request's extras, FROM_URI and TO_PATH included, so a receiver can tell
      // which request the broadcast belongs to.
      broadcast_intent.putExtras( request );
      return broadcast_intent;
   }

   private void broadcast( Intent request, String event )
   {
      LocalBroadcastManager.getInstance( this ).sendBroadcast( newBroadcast( request, event ));
   }

   private void broadcastProgress( Intent request, long progress_bytes, long total_bytes )
   {
      Intent broadcast_intent = newBroadcast( request, "PROGRESS" );
      broadcast_intent.putExtra( AudioCacheService.PROGRESS_BYTES_EXTRA, progress_bytes );
      broadcast_intent.putExtra( AudioCacheService.TOTAL_BYTES_EXTRA, total_bytes );
      LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast_intent );
   }

   private void broadcastError( Intent request, String message )
   {
      Intent broadcast_intent = newBroadcast( request, "ERROR" );
      broadcast_intent.putExtra( AudioCacheService.ERROR_MESSAGE_EXTRA, message );
      LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast_intent );
   }
}
