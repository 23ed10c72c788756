package com.solrelio.deamon;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers. Every temp write goes to the single fixed file SolreLioPic.jpg, so each write
 * replaces the previous image.
 */
public class ClassImageManipulation {
    /** Stores the target width for the image compression */
    private static final int TARGET_IMAGE_WIDTH = 500;

    /** Stores the target height for the image compression */
    private static final int TARGET_IMAGE_HEIGHT = 500;

    /**
     * Copies the picked image to the temp file, then rotateUri overwrites that file with a sampled
     * and rotated version. The returned intent crops that file. The bitmaps themselves are not
     * returned.
     */
    public static Intent scaleImage(Context baseContext, Uri selectedImage){
    	ContentResolver cr = baseContext.getContentResolver();
    	InputStream in = null;
		try {
			in = cr.openInputStream(selectedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	Bitmap myBitmap = BitmapFactory.decodeStream(in);
    	if (in != null) {
    		try {
    			in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	String tempFilePath = saveToTempFile(myBitmap);
    	
        // Get the dimensions of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tempFilePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;

    	if ((photoH > TARGET_IMAGE_HEIGHT) || (photoW > TARGET_IMAGE_WIDTH)) {
    		final int halfHeight = photoH / 2;
    		final int halfWidth = photoW / 2;

    		// Calculate the largest inSampleSize value that is a power of 2 and keeps both
    		// height and width larger than the requested height and width.
    		while ((halfHeight / scaleFactor) > TARGET_IMAGE_HEIGHT
    				&& (halfWidth / scaleFactor) > TARGET_IMAGE_WIDTH) {
    			scaleFactor *= 2;
    		}
    	}

        // Decode the image file into a Bitmap with the computed sample size
        bmOptions.inJustDecodeBounds = false;
        // Example: 3000x2000 gives halves of 1500 and 1000. The factor goes 1 to 2, then stops
        // because 1000 / 2 = 500 is not above 500, so the image decodes at 1500x1000.
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(tempFilePath, bmOptions);
        // getOrientation returns degrees, or -1, for which rotateUri applies an identity matrix but
        // still re-saves the file. An image that could not be read leaves nothing to rotate, and the
        // crop then finds no file.
        if (bitmap != null) {
        	bitmap = ClassImageManipulation.rotateUri(bitmap, getOrientation(baseContext, selectedImage));
        }
        
        return ClassImageManipulation.runCropImage(baseContext, tempFilePath);
    }
    
    /**
     * Decodes a file at a power-of-two sample size and applies its EXIF orientation.
     */
    public static Bitmap scaleImage(String fileLocation){
        // Get the dimensions of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileLocation, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;

    	if ((photoH > TARGET_IMAGE_HEIGHT) || (photoW > TARGET_IMAGE_WIDTH)) {
    		final int halfHeight = photoH / 2;
    		final int halfWidth = photoW / 2;

    		// Calculate the largest inSampleSize value that is a power of 2 and keeps both
    		// height and width larger than the requested height and width.
    		while ((halfHeight / scaleFactor) > TARGET_IMAGE_HEIGHT
    				&& (halfWidth / scaleFactor) > TARGET_IMAGE_WIDTH) {
    			scaleFactor *= 2;
    		}
    	}

        // Decode the image file into a Bitmap with the computed sample size
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(fileLocation, bmOptions);
        // fix rotation
		try {
			ExifInterface exif = new ExifInterface(fileLocation);
			// A file without the tag counts as normal and is not rotated.
			bitmap = rotateBitmap(bitmap, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return bitmap;
    }
    
    /**
     * If either side exceeds 500, the output is the halved size divided by the factor. Example:
     * 1200x800 gives halves of 600 and 400, the factor becomes 2, and the output is 300x200. If
     * neither side exceeds 500, the original size is kept.
     */
    public static Bitmap scaleImage(Bitmap passedBitmap){
        // Get the dimensions of the bitmap
        int photoW = passedBitmap.getWidth();
        int photoH = passedBitmap.getHeight();

        // Determine how much to scale down the image
        int scaleFactor = 1;

    	if ((photoH > TARGET_IMAGE_HEIGHT) || (photoW > TARGET_IMAGE_WIDTH)) {
    		final int halfHeight = photoH / 2;
    		final int halfWidth = photoW / 2;

    		// Keep halving until the halved size is no longer larger than the target
    		do{
    			scaleFactor *= 2;
    			photoH = halfHeight / scaleFactor;
    			photoW = halfWidth / scaleFactor;
    		}while ((halfHeight / scaleFactor) > TARGET_IMAGE_HEIGHT
    				&& (halfWidth / scaleFactor) > TARGET_IMAGE_WIDTH);
    	}

        Bitmap bitmap = Bitmap.createScaledBitmap(passedBitmap, photoW, photoH, false);
        
        return bitmap;
    }
    
    
    
    /**
     * Takes an ExifInterface orientation code, not degrees. Codes not listed, such as normal or
     * undefined, return the original bitmap. Running out of memory returns null.
     */
    public static Bitmap rotateBitmap(Bitmap original, int rotation){
    	System.out.println("Rotating: " + rotation);
        Matrix matrix = new Matrix();
        Bitmap resultBitmap;
        switch (rotation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
               break;
            default: return original;
        }
        try{
        	resultBitmap =  Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        }
        catch(OutOfMemoryError e){
        	e.printStackTrace();
        	resultBitmap = null;
        }
        return resultBitmap;
    }

    /**
     * Rotates by degrees (0, 90, 180 or 270). Any other value gives an unrotated copy. The result
     * always replaces the temp file.
     */
    public static Bitmap rotateUri(Bitmap bitmap, int degrees){
    	System.out.println("Rotating: " + degrees);
    	Matrix matrix = new Matrix();
    	if(degrees != 0){
    		if(degrees == 90){
    			matrix.setRotate(90);
    		}
    		else if(degrees == 180){
    			matrix.setRotate(180);
    		}
    		else if(degrees == 270){
    			matrix.setRotate(-90);
    		}
    	}
    	Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    	saveToTempFile(rotatedBitmap);
    	return rotatedBitmap;
    }


    /**
     * Takes a circle whose diameter is the shorter side, from the top-left square of the source.
     * Example: for 400x300, the left 300x300 is used. With SRC_IN the paint color only supplies
     * the circle's alpha.
     */
    static Bitmap circleCropBitmap(Bitmap bitmap){
    	int s = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(s,
        		s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, s, s);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(s/2, s/2, s/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return output;
    }
    
    static Drawable circleCropBitmap(Context baseContext, int drawable){
        Bitmap bitmap= BitmapFactory.decodeResource(baseContext.getResources() , drawable);
    	int s = bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(s,
        		s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, s, s);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(s/2, s/2, s/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return new BitmapDrawable(baseContext.getResources(), output);
    }
    
    /**
     * Returns the MediaStore ORIENTATION value when the query yields exactly one row. Otherwise it
     * returns the EXIF orientation of the Uri's path in degrees (0 without the tag), or -1 for a
     * null cursor or an unreadable file.
     */
    private static int getOrientation(Context baseContext, Uri photoUri) {
    	int orientation = -1;
    	Cursor cursor = baseContext.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
    	if (cursor != null) {
	    	if (cursor.getCount() != 1) {
	    		// fall back to the EXIF data of the file
    	    	String orientStr = null;
				try {
					ExifInterface exif = new ExifInterface(photoUri.getPath());
	    	    	orientStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	    	    	System.out.println("exifOrientation: " + orientStr );
	    	    	int code = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    	    	orientation = code == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : code == ExifInterface.ORIENTATION_ROTATE_180 ? 180
	    	    			: code == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
				} catch (IOException e) {
					e.printStackTrace();
					orientation = -1;
				}
	    	} else {
		        cursor.moveToFirst();
		        orientation = cursor.getInt(0);
	    	}
	    	cursor.close();
    	}
        return orientation;
    }
    
	/**
	 * Returns null if the write fails, for example when the SolreLio directory does not exist.
	 */
	private static String saveToTempFile(Bitmap theImage){
		
		File tmpFile = new File(Environment.getExternalStorageDirectory() + "/Pictures/SolreLio/" + "SolreLioPic.jpg");
    	OutputStream fOut = null;
    	String tempFilePath = null;

      	try {
  			fOut = new FileOutputStream(tmpFile);
  			theImage.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
  			fOut.flush();
  			fOut.close(); 
            tempFilePath = tmpFile.getPath();

      	}
      	catch (Exception e) {  
      		e.printStackTrace();
      	}
      	return tempFilePath;
    }
    
  /**
   * A 1:1 aspect requests a square crop of the file named by IMAGE_PATH.
   */
  private static Intent runCropImage(Context baseContext, String path) {
      // create explicit intent
      Intent intent = new Intent(baseContext, CropImage.class);

      // tell CropImage activity to look for image to crop 
      intent.putExtra(CropImage.IMAGE_PATH, path);


      // indicate output X and Y
      intent.putExtra(CropImage.SCALE, false);
      intent.putExtra(CropImage.ASPECT_X, 1);
      intent.putExtra(CropImage.ASPECT_Y, 1);

    	return intent;
  }
}
