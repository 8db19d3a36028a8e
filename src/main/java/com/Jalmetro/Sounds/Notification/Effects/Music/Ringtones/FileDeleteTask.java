package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   interface DeleteResultCallback
   {
      void onResult( boolean success );
   }

   private final DeleteResultCallback mCallback ;

   FileDeleteTask( DeleteResultCallback callback )
   {
      mCallback = callback;
   }

   @Override
   protected Boolean doInBackground( String... paths )
   {
      // With no paths the result stays true.
      boolean deleted = true;
      for ( String path : paths )
      {
         File file = new File( path );
         // A file already gone counts as deleted; only one that fails to delete and still exists
         // makes the result false.
         if (( file.delete() == false ) && ( file.exists() == true ))
            deleted = false;
      }
      return deleted;
   }

   @Override
   protected void onPostExecute( Boolean deleted )
   {
      if ( mCallback != null )
         mCallback.onResult( deleted );
   }
}
