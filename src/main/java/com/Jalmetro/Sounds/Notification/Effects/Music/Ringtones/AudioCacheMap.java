package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL, oldest first. Every method is safe to
 * call from any thread; the listeners are called outside the lock.
 */
public class AudioCacheMap
{
   /**
    * Called for each eviction. success is true when the file is gone, whether it was deleted now
    * or was already absent.
    */
   interface DeleteCallback
   {
      void onDelete( String key, String path, boolean success );
   }

   /**
    * Sentinel for "no map". AudioCacheService replaces it before attaching listeners.
    */
   static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

   /**
    * These are volatile so a listener set on one thread is seen on others without the lock. Each
    * use reads the field once into a local.
    */
   volatile PendingCallback.ItemStatusListener statusListener ;
   volatile DeleteCallback deleteCallback ;

   /**
    * Guarded by this map. AudioCacheSaver reads it and AudioCacheLoader fills it directly, so
    * loading calls no listener.
    */
   final LinkedHashMap<String, CacheItem> m_items ;

   public AudioCacheMap( final int capacity, DeleteCallback callback )
   {
      deleteCallback = callback;
      // removeEldestEntry runs inside put, so during an eviction the delete callback is called
      // while the caller still holds this map's lock.
      m_items = new LinkedHashMap<String, CacheItem>()
      {
         @Override
         protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
         {
            // Order is insertion order, so reading or updating an entry does not make it younger.
            // Example: with capacity 3, the fourth new key makes the size 4 and the first key
            // goes.
            if ( size() <= capacity )
               return false;

            // Past capacity the eldest entry goes, and its file with it.
            String path = eldest.getValue().path;
            // An entry without a path has no file, so it is dropped without a callback.
            if (( path != null ) && ( path.length() > 0 ))
            {
               File file = new File( path );
               // A file that is already missing counts as deleted.
               boolean success = ( file.delete() == true ) || ( file.exists() == false );
               DeleteCallback delete_callback = deleteCallback;
               if ( delete_callback != null )
                  delete_callback.onDelete( eldest.getKey(), path, success );
            }
            return true;
         }
      };
   }

   /**
    * One folder on external storage for every map: Android/data/<package>/cache/audio_cache.
    */
   final String getDirectory()
   {
      return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
        + AudioCacheMap.class.getPackage().getName() + "/cache/audio_cache";
   }

   /**
    * True when the entry is marked downloaded, whether or not its file is still there.
    */
   final synchronized boolean isCached( String key )
   {
      CacheItem item = m_items.get( key );
      return ( item != null ) && ( item.pinned == true );
   }

   final synchronized boolean hasItem( String key )
   {
      return m_items.containsKey( key );
   }

   final synchronized CacheItem getItem( String key )
   {
      CacheItem item = m_items.get( key );
      // A missing key gives CacheItem.empty() instead of null and adds no entry.
      return ( item != null ) ? item : CacheItem.empty();
   }

   final synchronized CacheState getState( String key )
   {
      CacheItem item = m_items.get( key );
      return ( item != null ) ? item.state : CacheState.NONE;
   }

   final synchronized String getPath( String key )
   {
      CacheItem item = m_items.get( key );
      // An entry without a path gives "", never null.
      return (( item != null ) && ( item.path != null )) ? item.path : "";
   }

   final synchronized void setPath( String key, String path )
   {
      // This creates the entry when it is absent, and that can evict the eldest.
      obtain( key ).path = path;
   }

   /**
    * A path in the cache folder named after the URL's last segment that no file and no other
    * entry uses, so a download to it never overwrites anything.
    */
   final synchronized String newPath( String key )
   {
      String name = Uri.parse( key ).getLastPathSegment();
      name = ( name != null ) ? name.replaceAll( "[^A-Za-z0-9._-]", "_" ) : "";
      // An empty name becomes "audio", and ".mp3" becomes "audio.mp3", so the name never starts
      // with a dot.
      if (( name.length() == 0 ) || ( name.startsWith( "." ) == true ))
         name = "audio" + name;

      String directory = getDirectory();
      String path = directory + "/" + name;
      // Example: if My_Song.mp3 is taken, 1_My_Song.mp3 is tried next, then 2_My_Song.mp3. The
      // key's own entry does not count as a user of a path.
      for ( int index = 1; ( new File( path ).exists() == true ) || ( isPathUsed( key, path ) == true ); ++index )
         path = directory + "/" + index + "_" + name;
      return path;
   }

   /**
    * Where FileDownloader writes the item while it downloads; renamed to the path when complete.
    */
   final synchronized String getTempPath( String key )
   {
      String path = getPath( key );
      // An item without a path has no temp path either.
      return ( path.length() > 0 ) ? path + ".tmp" : "";
   }

   /**
    * Creates the entry when needed. Every call, changed or not, reaches the status listener.
    */
   final void setStatus( String key, CacheState state )
   {
      // The state is set under the lock, and the listener is called after the lock is released.
      synchronized ( this )
      {
         obtain( key ).state = state;
      }
      PendingCallback.ItemStatusListener listener = statusListener;
      if ( listener != null )
         listener.setItemStatus( key, state );
   }

   /**
    * Changes only an existing entry, so progress resets for tracks never cached add nothing.
    */
   final synchronized void setProgress( String key, int progress )
   {
      CacheItem item = m_items.get( key );
      if ( item != null )
         item.progress = progress;
   }

   final void setProgressAndStatus( String key, int progress, CacheState state )
   {
      synchronized ( this )
      {
         // Unlike setProgress, this creates the entry when it is absent.
         obtain( key ).progress = progress;
      }
      setStatus( key, state );
   }

   final synchronized void setDownloaded( String key, boolean downloaded )
   {
      obtain( key ).pinned = downloaded;
   }

   /**
    * Adds the other map's entries for keys this map lacks; entries already here are kept.
    */
   final void merge( AudioCacheMap other )
   {
      LinkedHashMap<String, CacheItem> other_items;
      synchronized ( other )
      {
         // The other map is copied under its own lock, which is released before this map's lock is
         // taken, so the two locks are never held together.
         other_items = new LinkedHashMap<>( other.m_items );
      }
      synchronized ( this )
      {
         for ( Map.Entry<String, CacheItem> entry : other_items.entrySet() )
         {
            if ( m_items.containsKey( entry.getKey() ) == false )
               m_items.put( entry.getKey(), entry.getValue() );
         }
      }
   }

   /**
    * Callers hold this map's lock.
    */
   private CacheItem obtain( String key )
   {
      CacheItem item = m_items.get( key );
      if ( item == null )
      {
         item = new CacheItem();
         m_items.put( key, item );
      }
      return item;
   }

   private boolean isPathUsed( String key, String path )
   {
      for ( Map.Entry<String, CacheItem> entry : m_items.entrySet() )
      {
         if (( key.equals( entry.getKey() ) == false ) && ( path.equals( entry.getValue().path ) == true ))
            return true;
      }
      return false;
   }
}
