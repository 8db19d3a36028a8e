/*
 * Runs as an Android service that keeps one AudioCacheMap open as the current cache (m_cache,
 * registered under the key m_currentFile) and starts other services to download files into it,
 * load it and save it, relaying their results to the app as local broadcasts. Requests arrive as
 * start intents through onStartCommand or as direct calls on the bound service. startDownload
 * marks an item QUEUED, raises mActiveDownloads, goes foreground with a progress notification and
 * starts FileDownloader. Four inner receivers, registered in onCreate, handle the broadcasts of
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater; they update item
 * states, the pending-URL set and the counter, and when the counter reaches zero they save the
 * current cache if it changed and leave the foreground. mLastChangeTime against mLastSaveTime
 * decides whether a save is needed, and the static mCacheMaps registry holds maps by key so the
 * saver can be handed just a key.
 */
package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingCallback
{
   /**
    * Also names the private SharedPreferences file that holds the not-found flags read by
    * wasNotFound and written by markNotFound.
    */
   public static final String TAG = "AudioCacheService" ;

   /**
    * Actions of the local broadcasts this service sends. Every one is sent with CATEGORY_DEFAULT,
    * and an intent only matches a filter that lists all of its categories, so a receiver's
    * IntentFilter must add that category.
    */
   public static final String STATUS_CHANGE_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
   public static final String DOWNLOADED_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED" ;
   public static final String ALREADY_IN_CACHE_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE" ;
   public static final String LOADED_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED" ;
   public static final String SAVED_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED" ;
   public static final String ERROR_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR" ;
   public static final String CANCELLED_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED" ;
   public static final String DELETED_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED" ;
   public static final String DOWNLOADING_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING" ;

   /**
    * Actions accepted by onStartCommand. ACTION_START has no work of its own there, so sending it
    * only creates the service and runs onCreate.
    */
   public static final String ACTION_START = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START" ;
   public static final String ACTION_SET_ITEM = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM" ;
   public static final String ACTION_LOAD_CACHE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE" ;
   public static final String ACTION_SAVE_CACHE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE" ;
   public static final String ACTION_DOWNLOAD = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD" ;
   public static final String ACTION_DELETE = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE" ;

   /**
    * Extra keys used both on the intents sent to the helper services and on the broadcasts going
    * out, so a result can be matched back to its request by the same key.
    */
   public static final String FROM_URI_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI" ;
   public static final String TO_PATH_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH" ;
   public static final String FILENAME_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME" ;
   public static final String ERROR_MESSAGE_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE" ;
   public static final String PROGRESS_BYTES_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES" ;
   public static final String TOTAL_BYTES_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES" ;
   public static final String FILE_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.FILE" ;
   public static final String STATUS_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS" ;
   public static final String ONLY_IF_CHANGED_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED" ;
   public static final String AUTOPLAY_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY" ;
   public static final String AUTOPLAY_INTENT_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT" ;
   public static final String OVERWRITE_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE" ;
   public static final String ACCEPT_HEADER_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER" ;
   public static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES" ;
   public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME" ;
   public static final String TIMESTAMP_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP" ;
   public static final String MERGE_AND_DELETE_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE" ;
   public static final String KEY_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.KEY" ;
   public static final String PATH_EXTRA = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.extra.PATH" ;

   /**
    * Static, so a registered map outlives this service instance and is reachable through the
    * static getCache. Created on first use by putCache; getCache returns null until then.
    */
   private static Map<String, AudioCacheMap> mCacheMaps ;

   /**
    * Obtained in onCreate; every broadcast method and receiver registration depends on it, so none
    * of them may run before onCreate.
    */
   LocalBroadcastManager mLocalBroadcastManager ;
   private FileDownloaderReceiver mDownloaderReceiver ;
   private AudioCacheSaverReceiver mSaverReceiver ;
   private AudioCacheLoaderReceiver mLoaderReceiver ;
   private AudioCacheUpdaterReceiver mUpdaterReceiver ;
   private NotificationManager mNotificationManager ;
   private NotificationCompat.Builder mNotificationBuilder ;
   /**
    * One notification id is shared by startForeground and by the progress updates, so all
    * downloads show in a single notification that each update replaces.
    */
   private static final int NOTIFICATION_ID = R.id.audio_download_notification ;
   private static final String CHANNEL_ID = "audio_cache" ;



   /**
    * When set, receives every status change after it has been broadcast, through mStatusListener.
    */
   private PendingCallback.ItemStatusListener mListener ;


   /**
    * Count of downloads started and not yet ended. showForegroundNotification raises it; a
    * DOWNLOADED, CANCELLED or ERROR result for a tracked URL lowers it, and it is clamped at zero.
    * For example, two downloads give 2; the first result brings it to 1 and the service stays
    * foreground, the second brings it to 0, which saves the cache if changed and stops the
    * foreground.
    */
   private int mActiveDownloads ;
   /**
    * Set from the TIMESTAMP_EXTRA echoed back by a successful save, that is, the moment the save
    * started, not when it finished.
    */
   private long mLastSaveTime ;
   /**
    * Stamped on every item status change and after each load. If a save starts at 1200 and an item
    * changes at 1300 while it runs, the save's echo sets mLastSaveTime to 1200, and 1300 > 1200
    * keeps needsSave true.
    */
   private long mLastChangeTime ;
   /**
    * Key of the load in flight, or "" when none; loadCache refuses to start a second load for the
    * same key.
    */
   private String mLoadingFile ;
   /**
    * Kept as null rather than an empty set once the last URL is removed, so every reader checks
    * for null first.
    */
   private Set<String> mPendingUrls ;
   /**
    * Key of the save in flight, or "". startSaver skips a key equal to it, and the saver receiver
    * accepts results only for this key.
    */
   private String mSavingFile ;
   /**
    * Key of the open map, or "" after closeCache; the download results compare their tag against
    * it to decide whether a result belongs here.
    */
   String m_currentFile = "" ;
   /**
    * A key whose load waits for the running save; each ending of a save starts it, and loadCache
    * or a matching LOADED result clears it.
    */
   private String mQueuedLoadFile = "" ;

   // Callback from map delete operation
   private AudioCacheMap.DeleteCallback mMapCallback = new AudioCacheMap.DeleteCallback()
   {
      @Override
      public final void onDelete(final String key, final String path, final boolean success)
      {
         // A successful map-side delete is reported as a DELETED broadcast with key and path; a
         // failure as an ERROR broadcast carrying the formatted message.
         if (success)
         {
            broadcastDeleted(key, path);
         }
         else
         {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
         }
      }
   };
   /**
    * Built when the instance is constructed, before mStatusListener below is assigned, so this map
    * has no status listener until onCreate attaches one.
    */
   AudioCacheMap m_cache = new AudioCacheMap( 1024, mMapCallback );
   private ItemStatusListener mStatusListener = new ItemStatusListener()
   {
      @Override
      public final void setItemStatus(final String key, final CacheState state)
      {
         // Stamping the change time here is what makes needsSave true after any state change, so a
         // later save only-if-changed writes it.
         mLastChangeTime = System.currentTimeMillis() ;

         // Broadcast status change
         Intent broadcast_intent = new Intent();
         broadcast_intent.setAction( STATUS_CHANGE_ACTION );
         broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
         // The state travels by enum name, which a receiver can turn back into a CacheState with
         // valueOf.
         broadcast_intent.putExtra( STATUS_EXTRA, state.name() );
         broadcast_intent.putExtra( FILE_EXTRA, key );
         mLocalBroadcastManager.sendBroadcast( broadcast_intent );
         // The optional listener hears of the change only after the broadcast has been sent.
         if (AudioCacheService.this.mListener != null)
            AudioCacheService.this.mListener.setItemStatus( key, state );
      }

   };

   /**
    * Returns the same 1024 that is passed as the first argument to every AudioCacheMap constructed
    * in this class; the two should change together.
    */
   static int getCacheSize()
   {
      return 1024;
   }

   /**
    * Each call counts one more download. Calling startForeground again with the same id replaces
    * the shown notification, so several downloads still leave only one.
    */
   private void showForegroundNotification( Notification notification)
   {
      ++mActiveDownloads;
      startForeground( NOTIFICATION_ID, notification );
   }

   /**
    * A null or empty key is ignored; a null map removes the key's entry. The removal branch is
    * needed because ConcurrentHashMap rejects null values.
    */
   public static void putCache( @Nullable String key, @Nullable AudioCacheMap map )
   {
      if (( key != null ) && ( key.length() > 0 ))
      {
         if ( mCacheMaps == null )
         {
            mCacheMaps = new ConcurrentHashMap<>();
         }
         if ( mCacheMaps != null )
         {
            if (map != null)
            {
               mCacheMaps.put( key, map );
            }
            else
            {
               mCacheMaps.remove( key );
            }
         }
      }
   }

   /**
    * Reads the flag markNotFound stores under "notfound_" plus the key; an empty key, or a key
    * never marked, gives false.
    */
   static boolean wasNotFound( @NonNull Context context, @NonNull String url )
   {
      boolean result = false;
      if (url.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
         if (prefs != null)
         {
            result = prefs.getBoolean( "notfound_" + url, false );
         }
      }
      return result;
   }

   /**
    * Skips a null or empty key, a null map, or a key whose save is already running. The map is
    * registered under the key before the saver starts, since only the key is passed to it.
    * ContextCompat.startForegroundService uses startForegroundService on Android O and later,
    * which requires the started service to call startForeground soon after, and startService
    * before that.
    */
   private void startSaver( final String key, final AudioCacheMap map )
   {
      if ( key != null && key.length() > 0 && map != null && !key.equals( mSavingFile ))
      {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         putCache( key, map );
         intent.putExtra( FILENAME_EXTRA, key );
         // The saver echoes this start time, so a change made while it writes still needs a save.
         intent.putExtra( TIMESTAMP_EXTRA, System.currentTimeMillis() );
         // Set before the start so the saver's own result broadcast is accepted by
         // AudioCacheSaverReceiver.
         mSavingFile = key;
         ContextCompat.startForegroundService( this, intent );
      }
   }

   /**
    * Null for a null or empty key, before any map has been registered, or when nothing is
    * registered under the key.
    */
   public static AudioCacheMap getCache( @Nullable String key )
   {
      return ((( key != null ) && ( key.length() > 0 ) && ( mCacheMaps != null )) ? mCacheMaps.get( key ) : null );
   }

   /**
    * Writes the current map under m_currentFile only when a change happened after the start of the
    * last successful save.
    */
   private void saveCurrentCache()
   {
      boolean needs_save  = needsSave() ;

      if (needs_save == true)
      {
         startSaver( m_currentFile, m_cache );
      }
   }

   public final @NonNull String getCacheDirectory()
   {
      return ( m_cache != null ) ? m_cache.getDirectory() : "" ;
   }

   /**
    * With no map registered under the key, a fresh empty map becomes current, is registered and
    * gets a load started; copy_existing is then not used. With a map registered, that map is
    * adopted and, if asked, the previous current map's entries are merged into it. m_currentFile
    * is set last in both cases.
    */
   final void openCache( @Nullable final String key, final boolean copy_existing )
   {
      AudioCacheMap map = getCache( key );
      if (map == null)
      {
         map = m_cache = new AudioCacheMap( 1024, mMapCallback );
         m_cache.statusListener = mStatusListener;
         putCache( key, m_cache );
         // The result comes back through AudioCacheLoaderReceiver, which reopens this key with
         // copy_existing true so entries set while the load ran are merged into the map then
         // registered under it.
         loadCache( key );
      }
      else
      {
         // The listeners are attached again because closeCache and onDestroy clear them on a map
         // they let go.
         map.deleteCallback = mMapCallback;
         map.statusListener = mStatusListener;

         // Copy data from the current map into the new one.
         if ( copy_existing == true && m_cache != null && map != m_cache )
         {
            // Merging happens in place into the registered map, from the one that was current
            // until now.
            map.merge( m_cache );
         }

         m_cache = map;
      }

      m_currentFile = key;
   }

   /**
    * Saves the current map under the given key, whatever m_currentFile is; startSaver registers
    * m_cache under that key too.
    */
   final void saveCache( @Nullable final String key )
   {
      startSaver( key, m_cache );
   }

   /**
    * Detaches the map open under the key from this service, as onDestroy does. The map stays
    * registered under its key, so a saver started just before can still read it.
    */
   final void closeCache( @Nullable final String key )
   {
      // Only the current key is closed; any other key is ignored. Afterwards the item getters
      // return their empty defaults and startDownload returns false for any URL that is not
      // already pending.
      if (( key != null ) && ( key.equals( m_currentFile ) == true ) && ( m_cache != null ))
      {
         m_cache.statusListener = null;
         m_cache.deleteCallback = null;
         m_cache = null;
         m_currentFile = "";
      }
   }

   final void loadCache( @Nullable final String key )
   {
      // A repeat request for the key already loading is dropped, so two loads of one key never run
      // together.
      if (( key != null ) && ( key.length() > 0 ) && ( !key.equals( mLoadingFile )))
      {
         Intent intent = new Intent( this, AudioCacheLoader.class );
         intent.putExtra( FILENAME_EXTRA, key );
         mLoadingFile = key;
         // The loader is started as a plain service, unlike the saver and the updater.
         startService(  intent );

         if (key.equals( mQueuedLoadFile ))
            mQueuedLoadFile = "";

      }
   }

   public final boolean startDownload( @Nullable final String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent )
   {
      // Returns true when the URL is already pending, when its file is already cached on disk, or
      // when a download was started; false when no map is open, the URL is null or empty, or
      // DownloadPolicy forbids downloading.
      boolean result = false;

      if ( isPending( url ) == true )
         return true ;

      if ( m_cache != null && url != null && url.length() > 0 )
      {
         // overwrite true skips the cache check, so the item is downloaded again even if stored.
         boolean is_cached = ( overwrite == false ) && ( m_cache.isCached( url ) == true );

         if ( is_cached == true )
         {
            // Check that the file actually exists before concluding that it really is downloaded.
            String path = m_cache.getPath( url );
            // A cache entry whose file is gone is treated as not cached and falls through to a
            // fresh download.
            is_cached = ( new File( path ).exists() == true );
            if ( is_cached == true )
            {
               // The item was downloaded previously, so set it's state to READY.
               m_cache.setStatus( url, CacheState.READY );

               // Nothing is started in this case and the counter is not raised, so no later result
               // is expected to lower it.
               broadcastAlreadyInCache( url, path );
               result = true;
            }
         }

         if ( is_cached == false )
         {
            // Make sure downloading is allowed.
            if ( DownloadPolicy.isAllowed() == true )
            {
               // The notification is shown and the counter raised only for a download that is
               // started, since only its end, error or cancel brings the counter down again.
               Notification notification = getNotificationBuilder().setContentText( "" ).build();
               // This must come before startService so the counter is raised before any result for
               // this URL can lower it.
               showForegroundNotification( notification );

               // Set the item's state to QUEUED.
               m_cache.setStatus( url, CacheState.QUEUED );

               // Ensure the cache directory exists.
               new File( m_cache.getDirectory() ).mkdirs();

               // Assign a fresh path to the item.
               String temp_path = m_cache.newPath( url );
               // The new path is stored in the map first and then read back for TO_PATH_EXTRA, so
               // the downloader writes where the map points.
               m_cache.setPath( url, temp_path );

               Intent initiate_download_intent = new Intent( this, FileDownloader.class );
               initiate_download_intent.putExtra( FROM_URI_EXTRA, url );
               initiate_download_intent.putExtra( TO_PATH_EXTRA, m_cache.getPath( url ));
               initiate_download_intent.putExtra( ACCEPT_HEADER_EXTRA, "audio/*" );
               initiate_download_intent.putExtra( AUTOPLAY_EXTRA, autoplay );
               // Tags the download with the key of the map current now; if the current map changes
               // before the result arrives, FileDownloaderReceiver uses this tag to forward the
               // result to AudioCacheUpdater.
               initiate_download_intent.putExtra( AUDIO_CACHE_FILENAME_EXTRA, m_currentFile );
               // The request time travels with the download and is copied along if the result is
               // forwarded to AudioCacheUpdater.
               initiate_download_intent.putExtra( TIMESTAMP_EXTRA, System.currentTimeMillis() );
               if ( autoplay_intent != null )
                  initiate_download_intent.putExtra( AUTOPLAY_INTENT_EXTRA, autoplay_intent );

               // Never overwrite an existing file.
               initiate_download_intent.putExtra( OVERWRITE_EXTRA, false );

               // Reject HTML responses.
               ArrayList<String> unacceptable_mime_types = new ArrayList<>();
               unacceptable_mime_types.add( "text/html" );
               initiate_download_intent.putStringArrayListExtra( UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptable_mime_types );
               // Started as a plain service; the foreground state comes from this service's own
               // notification.
               this.startService( initiate_download_intent );
               result = true;

               // Adding after the start lets a repeated request for the same URL return true early
               // without starting a second download.
               addPending( url );
            }
         }
      }
      return result;
   }

   /**
    * A plain download request: no overwrite and no autoplay.
    */
   public final boolean download( @Nullable final String fromUrl )
   {
      return startDownload( fromUrl, false, false, null );
   }


   public final boolean deleteCache( final String key )
   {
      // Returns true when DownloadPolicy allows it and the key is cached, even if the file was
      // already missing or the stored path is empty; an empty path changes nothing. The file
      // itself is removed asynchronously.
      boolean supported = false;

      if ( m_cache != null && key != null && key.length() > 0 )
      {
         // The deletion will be performed if downloading is allowed and the item exists in the cache.
         boolean do_delete = DownloadPolicy.isAllowed() == true && m_cache.isCached( key );
         if ( do_delete == true )
         {
            final String path = m_cache.getPath( key );
            if (( path != null ) && ( path.length() > 0 ))
            {
               // If the file exists, delete it by submitting an async task.
               boolean file_exists = ( new File( path ).exists() == true );
               if ( file_exists == true )
               {
                  (new FileDeleteTask( new FileDeleteTask.DeleteResultCallback()
                  {
                     @Override
                     public final void onResult( boolean deleted )
                     {
                        if ( deleted == true )
                        {
                           // Mark the cache item as no longer downloaded.
                           m_cache.setDownloaded( key, false );
                           // READY after clearing the flag lets the item be downloaded again by
                           // startDownload.
                           m_cache.setStatus( key, CacheState.READY );

                           broadcastDeleted( key, path );
                        }
                        else
                        {
                           broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ));
                        }
                     }
                  }))
                     .execute( path );
               }
               else
               {
                  // Mark the cache item as no longer downloaded.
                  m_cache.setDownloaded( key, false );
                  m_cache.setStatus( key, CacheState.READY );
               }
            }
            supported = true;
         }
      }
      return supported;
   }

   /**
    * These accessors never return null when no map is open: they give an empty item, false or ""
    * instead.
    */
   public final CacheItem getCacheItem( @Nullable String key )
   {
      return (( m_cache != null ) ? m_cache.getItem( key ) : CacheItem.empty() );
   }
   public final boolean hasItem( @Nullable String key )
   {
      return (( m_cache != null ) ? m_cache.hasItem( key ) : false );
   }
   public final boolean isCached( @Nullable String key )
   {
      return (( m_cache != null ) ? m_cache.isCached( key ) : false );
   }
   public final @NonNull String getItemPath( @Nullable final String url )
   {
      return ( m_cache != null ) ? m_cache.getPath( url ) : "";
   }
   public final @NonNull String getItemTempPath( @Nullable final String url )
   {
      return ( m_cache != null ) ? m_cache.getTempPath( url ) : "";
   }
   final boolean isPending( @Nullable String url )
   {
      // Only URLs added by startDownload or by a DOWNLOADING result are pending; a null URL is
      // never pending.
      return ( mPendingUrls != null && url != null && mPendingUrls.contains( url )) ;
   }

   private void addPending( @Nullable String url )
   {
      // The set is created lazily and a duplicate add is ignored.
      if ( mPendingUrls == null )
         mPendingUrls = new ArraySet<>();
      mPendingUrls.add( url );
   }

   public final void setItemProgressAndStatus( final String key, final int progress, final CacheState status )
   {
      // Each of these setters is a no-op when no map is open; a status change on the map reaches
      // mStatusListener and so is broadcast.
      if ( m_cache != null )
         m_cache.setProgressAndStatus( key, progress, status );
   }

   public final void setItemStatus( @NonNull final String key, final CacheState status )
   {
      if ( m_cache != null )
         m_cache.setStatus( key, status );
   }

   public final void setItemProgress( final String key, final int progress )
   {
      if ( m_cache != null )
         m_cache.setProgress( key, progress );
   }

   public final void setItemPinned( final String key, final boolean pinned )
   {
      if ( m_cache != null )
      {
         // Pinning is stored as the map's downloaded flag; no status is set here.
         m_cache.setDownloaded( key, pinned );
      }
   }

   final void broadcastCancelled( String key )
   {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( CANCELLED_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      // The key goes under FILENAME_EXTRA here, as in the loaded and saved broadcasts.
      broadcast_intent.putExtra( FILENAME_EXTRA, key );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }
   final void broadcastError()
   {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( ERROR_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      // The general error broadcast carries an empty FILE_EXTRA, so receivers cannot tie it to an
      // item.
      broadcast_intent.putExtra( FILE_EXTRA, "" );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }
   final void broadcastErrorMessage( String key, String message )
   {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( ERROR_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast_intent.putExtra( ERROR_MESSAGE_EXTRA, message );
      broadcast_intent.putExtra( FILE_EXTRA, key );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }
   final void broadcastDownloaded( String fromUri, String toPath )
   {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( DOWNLOADED_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast_intent.putExtra( FROM_URI_EXTRA, fromUri );
      broadcast_intent.putExtra( TO_PATH_EXTRA, toPath );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }
   private void broadcastAlreadyInCache(String fromUri, String toPath) {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( ALREADY_IN_CACHE_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast_intent.putExtra( FROM_URI_EXTRA, fromUri );
      broadcast_intent.putExtra( TO_PATH_EXTRA, toPath );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }
   final void broadcastLoaded( String key )
   {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( LOADED_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast_intent.putExtra( FILENAME_EXTRA, key );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }
   final void broadcastDeleted( String key, String path )
   {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction( DELETED_ACTION );
      broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
      // The item key travels as FROM_URI_EXTRA and its path as TO_PATH_EXTRA, as in the downloaded
      // broadcast, so one receiver can read both.
      broadcast_intent.putExtra( FROM_URI_EXTRA, key );
      broadcast_intent.putExtra( TO_PATH_EXTRA, path );
      mLocalBroadcastManager.sendBroadcast( broadcast_intent );
   }

   private boolean needsSave()
   {
      // True once any status change is stamped later than the start time of the last successful
      // save; both start at 0, so a fresh instance needs no save until something changes.
      return ( mLastChangeTime > mLastSaveTime ) ? true : false ;
   }

   private NotificationCompat.Builder getNotificationBuilder()
   {
      // Built once and reused; each caller sets its own content text and progress before build, so
      // the text of the last build stays unless replaced.
      if ( mNotificationBuilder == null )
      {
         mNotificationBuilder = new NotificationCompat.Builder( getApplicationContext(), CHANNEL_ID )
           .setContentTitle(getString(R.string.status_downloading))
           .setCategory( Notification.CATEGORY_SERVICE )
           .setSmallIcon( android.R.drawable.stat_sys_download)
           .setTicker( "" )
           .setOnlyAlertOnce(true)
           .setOngoing(true)
           .setShowWhen(false);
      }
      return mNotificationBuilder;
   }


   /**
    * A result counts as the current map's when its AUDIO_CACHE_FILENAME_EXTRA tag equals
    * m_currentFile, or, failing that, when the current map already holds the URL. Every branch
    * reads m_cache, so a result arriving after closeCache with no open map is not handled here.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         final String action = intent.getAction();
         final String cache_file = intent.getStringExtra( AUDIO_CACHE_FILENAME_EXTRA );

         boolean active_item = (( cache_file != null ) && ( cache_file.equals( m_currentFile )));

         if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals( action ))
         {
            final String from_uri = intent.getStringExtra( FROM_URI_EXTRA );
            if ((from_uri != null) && (from_uri.length() > 0) && (active_item == true || m_cache.hasItem( from_uri )))
            {
               final String to_path = intent.getStringExtra( TO_PATH_EXTRA );
               m_cache.setStatus( from_uri, CacheState.DOWNLOADING );
               // Recording the URL at this point lets a later startDownload for it return early
               // even if this service did not start that download.
               addPending( from_uri );

               Intent broadcast_intent = new Intent();
               broadcast_intent.setAction( DOWNLOADING_ACTION );
               broadcast_intent.addCategory( Intent.CATEGORY_DEFAULT );
               broadcast_intent.putExtra( FROM_URI_EXTRA, from_uri );
               broadcast_intent.putExtra( TO_PATH_EXTRA, to_path );
               mLocalBroadcastManager.sendBroadcast( broadcast_intent );
            }
         }
         if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals( action ))
         {
            // Item downloaded.
            final String from_uri = intent.getStringExtra( FROM_URI_EXTRA );
            if ( from_uri != null && from_uri.length() > 0 )
            {
               if ( active_item == true || m_cache.hasItem( from_uri ) )
               {
                  final String to_path = intent.getStringExtra( TO_PATH_EXTRA );

                  // The downloaded flag is set before the status so that any listener reacting to
                  // DOWNLOADED sees the flag already true.
                  m_cache.setDownloaded( from_uri, true );
                  m_cache.setStatus( from_uri, CacheState.DOWNLOADED );

                  boolean auto_play = intent.getBooleanExtra( AUTOPLAY_EXTRA, false );
                  if ( auto_play == true )
                  {
                     // The PendingIntent supplied with the request is fired once the file is in
                     // place; a cancelled PendingIntent is ignored.
                     PendingIntent autoplay_intent = intent.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
                     if ( autoplay_intent != null )
                     {
                        try
                        {
                           autoplay_intent.send();
                        }
                        catch ( PendingIntent.CanceledException err )
                        {
                           ;
                        }
                     }
                  }

                  // Computed before the URL is removed from the set, so the counter is lowered
                  // once for this download. A result tagged with the current key counts even if
                  // the URL was never in the set.
                  boolean is_pending = ((active_item == true) || (isPending( from_uri ) == true));
                  if ( mPendingUrls != null )
                  {
                     mPendingUrls.remove( from_uri );
                     if ( mPendingUrls.isEmpty() == true )
                        mPendingUrls = null;
                  }

                  // Notify listeners
                  broadcastDownloaded( from_uri, to_path );

                  if ( is_pending == true )
                  {
                     --mActiveDownloads;
                     if (mActiveDownloads <= 0)
                     {
                        mActiveDownloads = 0;

                        // Save the cache
                        saveCurrentCache();

                        // true also removes the notification, since no download remains.
                        stopForeground( true );
                     }
                  }
               }
               // A download that was tagged with another map's key, and that the current map does
               // not hold, is not applied here. AudioCacheUpdater records it in that map's file
               // instead.
               else
               {
                  final String to_path = intent.getStringExtra( TO_PATH_EXTRA );
                  // Forwarding needs all three of the map key, the URL and the path; without any
                  // one the result is dropped.
                  if ((cache_file != null && cache_file.isEmpty() == false)
                    && (from_uri != null && from_uri.isEmpty() == false)
                    && (to_path != null && to_path.isEmpty() == false))
                  {
                     // Every extra of the download result, autoplay flag and PendingIntent
                     // included, is copied onto the update request, and the key fields are then
                     // set explicitly.
                     Intent set_downloaded_intent = new Intent("com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                     if (intent != null)
                        set_downloaded_intent.putExtras( intent.getExtras() );
                     set_downloaded_intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, cache_file);
                     set_downloaded_intent.putExtra(KEY_EXTRA, from_uri);
                     set_downloaded_intent.putExtra(PATH_EXTRA, to_path);
                     // Started as a foreground service, like the saver.
                     ContextCompat.startForegroundService( AudioCacheService.this, set_downloaded_intent );
                  }
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals( action ))
         {
            // Progress report from downloader

            final String from_uri = intent.getStringExtra( AudioCacheService.FROM_URI_EXTRA );
            if ((from_uri != null) && (from_uri.length() > 0) && (active_item == true || m_cache.hasItem( from_uri )))
            {
               // Missing byte counts default to 0.
               final long progress_bytes = intent.getLongExtra(AudioCacheService.PROGRESS_BYTES_EXTRA, 0);
               final long total_bytes = intent.getLongExtra(AudioCacheService.TOTAL_BYTES_EXTRA, 0);

               final String to_path = intent.getStringExtra( TO_PATH_EXTRA );
               // Keeps only the last path part for the notification: "/cache/abc.mp3" gives
               // "abc.mp3". A backslash is looked for only when there is no slash, and a path with
               // neither is shown whole.
               String filename = "";
               if ( to_path != null )
               {
                  filename = to_path ;
                  int sep_index = filename.lastIndexOf( '/' );
                  if ( sep_index < 0 )
                     sep_index = filename.lastIndexOf( '\\' );
                  if ( sep_index >= 0 )
                     filename = filename.substring( sep_index + 1 );
               }
               Notification notification = getNotificationBuilder()
                 .setContentText(filename)
                 .setProgress((int) total_bytes, (int) progress_bytes, false).build();
               // Notifying with the foreground id updates the shown notification in place.
               mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals( action ))
         {
            // Download cancelled.
            final String from_uri = intent.getStringExtra( FROM_URI_EXTRA );
            if ((from_uri != null) && (from_uri.length() > 0) && (active_item == true || m_cache.hasItem( from_uri )))
            {
               // The CANCELLED status change is the only broadcast sent here, through
               // mStatusListener.
               m_cache.setStatus( from_uri, CacheState.CANCELLED );

               boolean is_pending = ((active_item == true) || (isPending( from_uri ) == true));
               if ( mPendingUrls != null )
               {
                  mPendingUrls.remove( from_uri );
                  if ( mPendingUrls.isEmpty() == true )
                     mPendingUrls = null;
               }
               // As for DOWNLOADED, the counter falls once per tracked download and the last one
               // saves and leaves the foreground.
               if ( is_pending == true )
               {
                  --mActiveDownloads;
                  if (mActiveDownloads <= 0)
                  {
                     mActiveDownloads = 0;

                     // Save the cache
                     saveCurrentCache();

                     stopForeground( true );
                  }
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals( action ))
         {
            // Download error.
            final String from_uri = intent.getStringExtra( FROM_URI_EXTRA );
            if ((from_uri != null) && (from_uri.length() > 0) && (active_item == true || m_cache.hasItem( from_uri )))
            {
               // ERROR is set before the error broadcast, so listeners see the status first.
               m_cache.setStatus( from_uri, CacheState.ERROR );

               String message = intent.getStringExtra( ERROR_MESSAGE_EXTRA );
               // A message supplied by the downloader is passed on; otherwise the message-less
               // form from broadcastError is sent.
               if ( message != null && message.length() > 0 )
               {
                  Intent broadcast_intent = new Intent();
                  broadcast_intent.setAction(ERROR_ACTION);
                  broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast_intent.putExtra( FILE_EXTRA, message );
                  mLocalBroadcastManager.sendBroadcast(broadcast_intent);
               }
               else
               {
                  broadcastError();
               }

               boolean is_pending = ((active_item == true) || (isPending( from_uri ) == true));
               if ( mPendingUrls != null )
               {
                  mPendingUrls.remove( from_uri );
                  if ( mPendingUrls.isEmpty() == true )
                     mPendingUrls = null;
               }
               if ( is_pending == true )
               {
                  --mActiveDownloads;
                  if (mActiveDownloads <= 0)
                  {
                     mActiveDownloads = 0;

                     // Save the cache
                     saveCurrentCache();

                     stopForeground( true );
                  }
               }
            }
         }
      }
   }


   /**
    * Results are taken only for the key in mSavingFile; results for any other key are ignored.
    * Each of the three outcomes clears mSavingFile and then starts a queued load, if any, so a
    * load never runs alongside the save ahead of it.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         final String action = intent.getAction();
         if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals( action ))
         {
            // Cache saved
            final String key = intent.getStringExtra( FILENAME_EXTRA );
            if ((key != null) && (key.equals(mSavingFile)))
            {
               // Only a successful save advances mLastSaveTime, to the time the save started.
               // After a cancel or an error, needsSave stays true.
               mLastSaveTime = intent.getLongExtra( TIMESTAMP_EXTRA, 0 );

               Intent broadcast_intent = new Intent();
               broadcast_intent.setAction(SAVED_ACTION);
               broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast_intent.putExtra( FILENAME_EXTRA, key );
               mLocalBroadcastManager.sendBroadcast(broadcast_intent);

               // Clearing the key lets the next save of the same key start.
               mSavingFile = "";

               if ((mQueuedLoadFile != null) && (mQueuedLoadFile.length() > 0))
               {
                  // Dequeue a pending load.
                  loadCache( mQueuedLoadFile );
                  mQueuedLoadFile = "";
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
         {
            // Save cancelled
            final String key = intent.getStringExtra( FILENAME_EXTRA );
            if ((key != null) && (key.equals(mSavingFile)))
            {
               // A cancelled save leaves mLastSaveTime as it was, so a later save only-if-changed
               // still writes.
               broadcastCancelled( key );
               mSavingFile = "";

               if ((mQueuedLoadFile != null) && (mQueuedLoadFile.length() > 0))
               {
                  // Dequeue a pending load.
                  loadCache( mQueuedLoadFile );
                  mQueuedLoadFile = "";
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals( action ))
         {
            // Save error
            final String key = intent.getStringExtra( FILENAME_EXTRA );
            if ((key != null) && (key.equals(mSavingFile)))
            {
               broadcastError();
               mSavingFile = "";

               if ((mQueuedLoadFile != null) && (mQueuedLoadFile.length() > 0))
               {
                  // Dequeue a pending load.
                  loadCache( mQueuedLoadFile );
                  mQueuedLoadFile = "";
               }
            }
         }
      }
   }


   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         final String action = intent.getAction();

         if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals( action ))
         {
            final String file = intent.getStringExtra( FILENAME_EXTRA );
            if (( file != null ) && (file.length() > 0))
            {
               // With MERGE_AND_DELETE the loaded file is folded into the current map and removed;
               // without it this is an ordinary load of a key.
               boolean is_load_over = intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false );
               if (is_load_over == true)
               {
                  // Merge the loaded map into the current one and delete its file.
                  if (file != null && file.length() > 0 && !file.equals(m_currentFile))
                  {
                     // Nothing happens unless a map is registered under the loaded key.
                     AudioCacheMap cache_map = getCache(file);
                     if (cache_map != null)
                     {
                        if (cache_map != null)
                        {
                           cache_map.deleteCallback = mMapCallback;
                           cache_map.statusListener = mStatusListener;
                           // Example: with "a" current and "b" loaded, a's entries are merged into
                           // b's map, that map becomes current, and it is registered under "a";
                           // then "b" is removed from the registry and its file deleted.
                           if (cache_map != m_cache && m_cache != null)
                              cache_map.merge( m_cache );
                           m_cache = cache_map;
                           putCache(m_currentFile, m_cache);
                        }

                        // Delete the map's file.
                        File map_file = getFileStreamPath(file);
                        String map_path = map_file.getAbsolutePath();
                        if (map_file.exists() == true)
                        {
                           // We are just initiating the delete so ignore the result.
                           new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
                           {
                              @Override
                              public void onResult(boolean success)
                              {
                                 ;
                              }
                           }).execute( map_path );
                        }

                        // Mark the file as not existing (it just hasn't been deleted yet).
                        markNotFound( AudioCacheService.this, file );

                        // Remove the file from the in-memory cache.
                        if ( file != null && file.length() > 0 )
                        {
                           if ( mCacheMaps != null )
                              mCacheMaps.remove( file );
                        }

                        // The change time is stamped so the next save writes the merged map under
                        // the current key.
                        mLastChangeTime = System.currentTimeMillis();

                        // Broadcast the load.
                        broadcastLoaded( file );
                     }
                  }
               }
               else
               {
                  // Loads for a key that is no longer current are ignored, but they still end the
                  // load in flight for that key.
                  if (file.equals( m_currentFile ))
                  {
                     // Reopening with copy_existing true merges entries set while the load ran
                     // into the registered map; since mLoadingFile still holds this key, a
                     // loadCache inside openCache would be skipped, and it is only cleared
                     // afterwards.
                     openCache(file, true );

                     if (file.equals( mQueuedLoadFile ))
                        mQueuedLoadFile = "";

                     mLastChangeTime = System.currentTimeMillis();

                     broadcastLoaded( file );

                     mLoadingFile = "";
                  }
                  else if (file.equals( mLoadingFile ))
                     mLoadingFile = "";
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
         {
            // File was not found.
            final String key = intent.getStringExtra( FILENAME_EXTRA );
            // For a merge-and-delete load a missing file only sets the not-found flag; for an
            // ordinary load it is an error, but only when it matches the load in flight.
            boolean is_not_found = intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false );
            if (is_not_found == true)
            {
               markNotFound( AudioCacheService.this, key );
            }
            else
            {
               if (( key != null ) && ( key.equals( mLoadingFile )))
               {
                  broadcastError();
                  mLoadingFile = "";
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
         {
            // Load cancelled.
            final String key = intent.getStringExtra( FILENAME_EXTRA );
            if (( key != null ) && ( key.equals( mLoadingFile )))
            {
               broadcastCancelled( key );
               mLoadingFile = "";
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals( action ))
         {
            // Load error
            final String key = intent.getStringExtra( FILENAME_EXTRA );
            // Errors from a merge-and-delete load are not reported; only errors for the ordinary
            // load in flight are.
            boolean is_load_over = intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false );
            if ( is_load_over == false)
            {
               if ((key != null) && (key.equals(mLoadingFile)))
               {
                  broadcastError();
                  mLoadingFile = "";
               }
            }
         }
      }
   }


   /**
    * Handles results of the SET_DOWNLOADED requests forwarded by FileDownloaderReceiver for
    * downloads that no longer belong to the current map.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         final String action = intent.getAction();

         if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals( action ))
         {
            // Cache updated
            final String key = intent.getStringExtra( KEY_EXTRA );
            if ((key != null) && (key.length() > 0) )
            {
               final String to_path = intent.getStringExtra( PATH_EXTRA );

               // Autoplay is fired here from the extras copied onto the forwarded request, because
               // the forwarding branch skipped it.
               boolean auto_play = intent.getBooleanExtra( AUTOPLAY_EXTRA, false );
               if ( auto_play == true )
               {
                  PendingIntent autoplay_intent = intent.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
                  if ( autoplay_intent != null )
                  {
                     try
                     {
                        autoplay_intent.send();
                     }
                     catch ( PendingIntent.CanceledException err )
                     {
                        ;
                     }
                  }
               }

               // Only a URL still in the pending set lowers the counter; for others the result is
               // just broadcast.
               boolean is_pending = isPending( key );
               if (is_pending == true)
               {
                  if (mPendingUrls != null)
                  {
                     mPendingUrls.remove( key );
                     if (mPendingUrls.isEmpty() == true)
                        mPendingUrls = null;
                  }

                  // Notify listeners
                  broadcastDownloaded( key, to_path );

                  // As with direct results, the last pending download saves the current cache if
                  // changed and leaves the foreground.
                  --mActiveDownloads;
                  if (mActiveDownloads <= 0)
                  {
                     mActiveDownloads = 0;

                     // Save the cache
                     saveCurrentCache();

                     stopForeground( true );
                  }

               }
               else
               {
                  // Notify listeners
                  broadcastDownloaded( key, to_path );
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
         {
            // Save cancelled
            final String key = intent.getStringExtra( KEY_EXTRA );
            // Cancelled and failed updates only release the pending URL and the counter; no
            // broadcast of their own is sent.
            if ((key != null) && (key.length() > 0) && (isPending( key ) == true ))
            {
               if (mPendingUrls != null)
               {
                  mPendingUrls.remove( key );
                  if (mPendingUrls.isEmpty() == true)
                     mPendingUrls = null;
               }

               --mActiveDownloads;
               if (mActiveDownloads <= 0)
               {
                  mActiveDownloads = 0;

                  // Save the cache
                  saveCurrentCache();

                  stopForeground( true );
               }
            }
         }
         else if ( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals( action ))
         {
            // Save error
            final String key = intent.getStringExtra( KEY_EXTRA );
            if ((key != null) && (key.length() > 0) && (isPending( key ) == true ))
            {
               if (mPendingUrls != null)
               {
                  mPendingUrls.remove( key );
                  if (mPendingUrls.isEmpty() == true)
                     mPendingUrls = null;
               }

               --mActiveDownloads;
               if (mActiveDownloads <= 0)
               {
                  mActiveDownloads = 0;

                  // Save the cache
                  saveCurrentCache();

                  stopForeground( true );
               }
            }
         }
      }
   }

   /*
   Marks a cache file as not found, so that it is treated as absent even before
   its actual deletion has finished.
    */
   private static void markNotFound( Context context, String filename )
   {
      // A null or empty name is ignored. The flag is only ever written as true here, and apply
      // writes it to disk asynchronously.
      if (( filename != null ) && ( filename.length() > 0 ))
      {
         SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putBoolean( "notfound_" + filename, true );
               editor.apply();
            }
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Create Local Broadcast Manager.
      mLocalBroadcastManager = LocalBroadcastManager.getInstance( this );

      // Create notification Manager
      mNotificationManager = ( NotificationManager )getSystemService(Context.NOTIFICATION_SERVICE);

      // On Oreo there will be *no* notifications if we don't create a notification channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
      {
         CharSequence name = getString(R.string.audio_manager_notification_channel);

         // Low importance shows the notification without sound, and VISIBILITY_SECRET hides it on
         // the lock screen.
         NotificationChannel channel = new NotificationChannel( CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW );
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET );
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);

         mNotificationManager.createNotificationChannel(channel);
      }


      // The field initializer normally leaves a map here; only a null or the EMPTY sentinel is
      // replaced.
      if ( m_cache == null || m_cache == AudioCacheMap.EMPTY )
      {
         m_cache = new AudioCacheMap(1024, mMapCallback);
      }
      // The listener has to be attached here because it was still null when the field initializer
      // built m_cache.
      m_cache.statusListener = mStatusListener ;


      // Register receiver for AudioCacheSaver broadcasts.
      if ( mSaverReceiver == null )
      {
         IntentFilter p_filter = new IntentFilter();
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR" );
         p_filter.addCategory( Intent.CATEGORY_DEFAULT );
         mSaverReceiver = new AudioCacheSaverReceiver();
         if ( mSaverReceiver != null )
         {
            mLocalBroadcastManager.registerReceiver(mSaverReceiver, p_filter);
            mSavingFile = "";
         }
      }

      // Register receiver for AudioCacheLoader broadcasts.
      if ( mLoaderReceiver == null )
      {
         IntentFilter p_filter = new IntentFilter();
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR" );
         p_filter.addCategory( Intent.CATEGORY_DEFAULT );
         mLoaderReceiver = new AudioCacheLoaderReceiver();
         if ( mLoaderReceiver != null )
         {
            mLocalBroadcastManager.registerReceiver(mLoaderReceiver, p_filter);
            mLoadingFile = "";
         }
      }

      // Register receiver for downloader broadcasts.
      if ( mDownloaderReceiver == null )
      {
         IntentFilter p_filter = new IntentFilter();
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR" );
         p_filter.addCategory( Intent.CATEGORY_DEFAULT );
         mDownloaderReceiver = new FileDownloaderReceiver();
         if ( mDownloaderReceiver != null )
            mLocalBroadcastManager.registerReceiver(mDownloaderReceiver, p_filter);
      }

      // Register receiver for updater broadcasts.
      if ( mUpdaterReceiver == null )
      {
         IntentFilter p_filter = new IntentFilter();
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED" );
         p_filter.addAction( "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR" );
         p_filter.addCategory( Intent.CATEGORY_DEFAULT );
         mUpdaterReceiver = new AudioCacheUpdaterReceiver();
         if ( mUpdaterReceiver != null )
            mLocalBroadcastManager.registerReceiver(mUpdaterReceiver, p_filter);
      }
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startid )
   {
      // Each start intent carries one action. START_NOT_STICKY means the system does not recreate
      // the service on its own after killing it.
      String action = intent.getAction();

      if ( action.equals(ACTION_START) == true )
      {
      }
      else if ( action.equals(ACTION_SAVE_CACHE) == true )
      {
         // Save the cache.
         String save_filename = intent.getStringExtra( FILENAME_EXTRA );
         // With no file name given, the current key is saved.
         if ( ( save_filename == null || save_filename.length() == 0 ) && ( m_currentFile != null && m_currentFile.length() > 0 ))
            save_filename = m_currentFile;

         // ONLY_IF_CHANGED true skips the save unless needsSave reports a change since the last
         // successful save.
         boolean save_only_if_changed = intent.getBooleanExtra( ONLY_IF_CHANGED_EXTRA, false );
         if ( save_only_if_changed == false || needsSave() == true )
         {
            saveCache( save_filename );
         }
      }
      else if ( action.equals(ACTION_LOAD_CACHE) == true )
      {
         // Load the cache.
         String load_filename = intent.getStringExtra(FILENAME_EXTRA);
         // With no file name given, the current key is reloaded, unless a load of it is already
         // running.
         if ((load_filename == null || load_filename.length() == 0) && (m_currentFile != null && m_currentFile.length() > 0))
            load_filename = m_currentFile;

         loadCache(load_filename);
      }
      else if ( action.equals(ACTION_SET_ITEM) == true )
      {
      }
      else if ( action.equals(ACTION_DOWNLOAD) == true )
      {
         // Download the specified URI.
         String url = intent.getStringExtra( FROM_URI_EXTRA );
         // Missing extras default to no overwrite, no autoplay and no PendingIntent.
         boolean overwrite = intent.getBooleanExtra( OVERWRITE_EXTRA, false );
         boolean autoplay = intent.getBooleanExtra( AUTOPLAY_EXTRA, false );
         PendingIntent autoplay_intent = intent.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
         startDownload( url, overwrite, autoplay, autoplay_intent );
      }
      else if ( action.equals(ACTION_DELETE) == true )
      {
         // Delete the cached file of the specified URI.
         String url = intent.getStringExtra(FROM_URI_EXTRA);
         // The result of deleteCache is not used here; outcomes reach the app only as broadcasts.
         deleteCache( url );
      }
      return Service.START_NOT_STICKY ;
   }

   @Override
   public IBinder onBind( Intent intent )
   {
      // Each bind gets a new LocalBinder wrapping this instance.
      return new LocalBinder<>( this ) ;
   }





   @Override
   public boolean onUnbind( Intent intent )
   {
      // Returning true asks the system to call onRebind when a client binds again after all have
      // unbound.
      return true ;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   @Override
   public void onDestroy()
   {
      // Receivers are unregistered first, so no helper result reaches a service that is shutting
      // down.
      if ( mDownloaderReceiver != null )
      {
         mLocalBroadcastManager.unregisterReceiver(mDownloaderReceiver);
         mDownloaderReceiver = null;
      }

      if ( mSaverReceiver != null )
      {
         mLocalBroadcastManager.unregisterReceiver(mSaverReceiver);
         mSaverReceiver = null;
         mSavingFile = "";
      }
      if ( mLoaderReceiver != null )
      {
         mLocalBroadcastManager.unregisterReceiver(mLoaderReceiver);
         mLoaderReceiver = null;
         mLoadingFile = "";
      }

      if ( mUpdaterReceiver != null )
      {
         mLocalBroadcastManager.unregisterReceiver(mUpdaterReceiver);
         mUpdaterReceiver = null;
      }

      // Saving before detaching matters: startSaver registers m_cache under its key, so the saver
      // can still read the map after m_cache is set to null below.
      saveCurrentCache();

      if ( m_cache != null )
      {
         // The listeners are cleared so a map that stays in the static registry no longer calls
         // back into this instance.
         m_cache.statusListener = null;
         m_cache.deleteCallback = null ;
      }

      m_cache = null ;

      super.onDestroy();
   }



}
