/*
 * Overlays a looping 15-frame image sequence on each input frame, blending its color over the
 * input by an adjustable intensity. The constructor resolves the drawable IDs, onInit finds the
 * shader locations and decodes every frame, and each onDraw picks the frame for the current time
 * and uploads it into the second texture. onDrawArraysPre binds that texture to unit 3 together
 * with its own coordinate buffer. That buffer is rebuilt when the output size, rotation or flips
 * change, so the frame covers the output without stretching. Speed, intensity and the open flag
 * can be changed between draws.
 */
package com.filter.plugins.livefilter.celebrate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.miritix.camera.android.filter.core.GPUImageFilter;
import com.miritix.camera.android.filter.utils.ILiveFilter;
import com.miritix.camera.android.filter.utils.OpenGlUtils;
import com.miritix.camera.android.filter.utils.Rotation;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PluginFilter11 extends GPUImageFilter implements ILiveFilter {
	
	/**
	 * Passes both coordinate sets through unchanged; the second set comes from
	 * mTexture2CoordinatesBuffer, not from the quad's own texture coordinates.
	 */
	private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" + 
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";
	/**
	 * Intensity 0 leaves the input as it is, 1 replaces its color with the frame's, and the
	 * default 0.8 gives 80% frame color; alpha always comes from the input.
	 */
	public static final String FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			" varying highp vec2 textureCoordinate2;\n" +
			"\n" +
			" uniform sampler2D inputImageTexture;\n" +
			" uniform sampler2D inputImageTexture2;\n" +
			"    uniform mediump float intensity;\n" +
			" \n" +
			" void main()\n" +
			" {\n" +
			"     mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"     mediump vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
			"     gl_FragColor = mix(textureColor ,vec4(textureColor2.rgb, textureColor.a), intensity);\n" +
			" }";
    
    private Resources mResources;
	public 	  int mFilterInputTextureUniform2;
	/**
	 * -1 means no frame texture exists yet; update and onDestroy test and reset this value.
	 */
	public    int mFilterSourceTexture2 = -1;
	public    int mFilterSecondTextureCoordinateAttribute;
	private FloatBuffer mTexture2CoordinatesBuffer;
	private Bitmap mStaticBitmap;
	private Bitmap[] mBitmaps;
	/**
	 * Stays zero until onInit reads the first frame; updateTextureCoord treats zero as an unknown
	 * size.
	 */
	private int mBitmapWidth = 0; 
	private int mBitmapHeight = 0;
	/**
	 * Zero marks that no frame has been shown yet, so the next update starts again at frame 0.
	 */
	private long mPreTime;
	private int mIndex;
	private boolean mIsUpdate = true;
	private float mIntentsity = 0.8f;
	private int mIntentsityLocation;
	
	private int mFrameCount;
	private int mFrameDelay;
	
	private int[] mStickerIds;
	
	
	/*speed config*/
	private final static int MAX = 150;
	private final static int MIN = 30;
	/**
	 * Frame delays run from 150 ms at speed 0 down to 30 ms at speed 100.
	 */
	private final static int CHANGE_RANGE = MAX - MIN;
	
	private final static String PACKAGE_NAME = "com.filter.plugins.livefilter.celebrate";
	
	public PluginFilter11(Context context, Resources resouces) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        mResources = resouces;
        createFilter();
    }
    
    private void createFilter(){
    	mStickerIds = new int[15];
    	for(int i = 0; i < mStickerIds.length; i++){
    		String name = "image" + (i + 1);
    		// Lookups use PACKAGE_NAME, the plug-in's own package, so the given Resources must hold
    		// image1..image15 under that name. Array order is frame order.
    		mStickerIds[i] = mResources.getIdentifier(name, "drawable", PACKAGE_NAME);
    	}
    	mFrameCount = mStickerIds.length;
    	// In milliseconds; 15 frames at 100 ms loop every 1.5 s.
    	mFrameDelay = 100;
    }
    
    @Override
    public void onOutputSizeChanged(int width, int height) {
    	super.onOutputSizeChanged(width, height);
    	updateTextureCoord();
    }
    
    @Override
    public void onInit() {
    	super.onInit();
    	mIntentsityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    	mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(),
                "inputTextureCoordinate2");
	    	mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(),
	                "inputImageTexture2"); // This does assume a name of "inputImageTexture2" for second input texture in the fragment shader
	    // The second coordinate attribute is enabled again before every draw in onDrawArraysPre.
	    GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
    	mBitmaps = new Bitmap[mFrameCount];
    	for(int i = 0; i < mFrameCount; i++){
    		mBitmaps[i] = BitmapFactory.decodeResource(mResources, mStickerIds[i]);
    	}
    	// Every frame is cropped using the first frame's size.
    	mStaticBitmap = mBitmaps[0];
    	mBitmapWidth = mStaticBitmap.getWidth();
    	mBitmapHeight = mStaticBitmap.getHeight();
    	mIndex = 0;
    	mPreTime = 0;
    }
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	// The stored intensity is sent again here because its uniform location is only known after
    	// onInit.
    	setIntensity(mIntentsity);
    }
	
    @Override
    public void onDraw(int TextureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    	// The frame texture is chosen before the base class draws.
    	update();
    	super.onDraw(TextureId, cubeBuffer, textureBuffer);
    }
    
    private void update(){
    	if(mIsUpdate){
        	long nowTime = System.currentTimeMillis();
        	if(mPreTime == 0){
        		mIndex = 0;
        		mFilterSourceTexture2 = OpenGlUtils.loadTexture(mBitmaps[mIndex], mFilterSourceTexture2 , false);
        		mPreTime = nowTime;
        	}	
        	else{
        		// elapsedFrames counts whole frame periods elapsed. With a 100 ms delay and 250 ms gone,
        		// the index moves 2 frames, and resetting mPreTime drops the leftover 50 ms.
        		int elapsedFrames = (int)((nowTime - mPreTime) / mFrameDelay);
        		if(elapsedFrames > 0){
        			// With 15 frames, index 13 and 4 elapsed periods gives (13 + 4) % 15 = 2, so
        			// the loop wraps around.
        			mIndex = (mIndex + elapsedFrames) % mFrameCount;
        			mFilterSourceTexture2 = OpenGlUtils.loadTexture(mBitmaps[mIndex], mFilterSourceTexture2 , false);
        			mPreTime = nowTime;
        		}		
        	}
    	}else{
    		// When the animation is closed, the first frame is uploaded only if no texture exists;
    		// otherwise the last shown frame stays bound. Because mPreTime keeps its value,
    		// reopening moves the index by all the time spent closed.
    		if(mFilterSourceTexture2 == -1)
				mFilterSourceTexture2 = OpenGlUtils.loadTexture(mStaticBitmap, mFilterSourceTexture2 , false);
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting to -1 lets a later update upload a new texture.
        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture2}, 0);
        mFilterSourceTexture2 = -1;
        for(Bitmap b: mBitmaps)
        	b.recycle();
    }
    
    /**
     * mTexture2CoordinatesBuffer is assigned only in updateTextureCoord, so the output size must
     * be set before drawing.
     */
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        // The sampler reads texture unit 3, which matches glActiveTexture above.
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3);

        ((Buffer) mTexture2CoordinatesBuffer).position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0,
                        mTexture2CoordinatesBuffer);
    }

    public void setIntensity(float intensity){
    	mIntentsity = intensity;
    	setFloat(mIntentsityLocation, mIntentsity);
    }
    
    public float getIntensity(){
    	return mIntentsity;
    }
    
    public boolean isSupportIntensity(){
    	return true;
    }
    
	@Override
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
      // The change is computed before the super call, which updates mRotation and the flip fields;
      // comparing afterwards would never find a change.
      boolean change = (mRotation != rotation) || (flipHorizontal != mFlipHorizontal) ||(flipVertical != mFlipVertical);
      super.setRotation(rotation, flipHorizontal, flipVertical);
      if(change) updateTextureCoord();
    }

	@Override
    public void setFlipVertical(boolean flipVertical){
    	boolean change = flipVertical != mFlipVertical;
    	super.setFlipVertical(flipVertical);
    	if(change) updateTextureCoord();
    }
		
	@Override
    public void setFlipHorizontal(boolean flipHorizontal){
    	boolean change = flipHorizontal != mFlipHorizontal;
    	super.setFlipHorizontal(flipHorizontal);
    	if(change) updateTextureCoord();
    }
	
	@Override
	public void setRotation(Rotation rotation) {
		boolean change = mRotation != rotation;
		super.setRotation(rotation);	
		if(change) updateTextureCoord();
	}
	
    private void updateTextureCoord(){
    	int outputWidth = mOutputWidth;
    	int outputHeight = mOutputHeight;
    	float bitmapWidth = mBitmapWidth;
    	float bitmapHeight = mBitmapHeight;
    	// With no bitmap size known, the sizes match the output, and the result is the identity
    	// mapping from 0..1 to 0..1.
    	bitmapWidth = bitmapWidth == 0 ? outputWidth:bitmapWidth;
    	bitmapHeight = bitmapHeight == 0? outputHeight:bitmapHeight;

        float scaledWidth;
        float scaledHeight;

    	// Scales to cover the output. A 400x200 frame on a 1000x1000 output is wider, so the
    	// height is matched at 1000 and the width becomes 2000.
    	if (bitmapWidth / bitmapHeight > (float) outputWidth / outputHeight) {
    		scaledHeight = outputHeight;
    		scaledWidth = (outputHeight * bitmapWidth / bitmapHeight);
        } else {
        	scaledWidth = outputWidth;
        	scaledHeight = (scaledWidth / bitmapWidth * bitmapHeight);
        }
    	
    	 // Left and right are stored swapped, and so are top and bottom. For the 2000x1000 example
    	 // the normalized rect is left 1.5, right -0.5, top 1, bottom 0.
    	 RectF stickerRect = new RectF(outputWidth - (outputWidth - scaledWidth) / 2, outputHeight - (outputHeight - scaledHeight) / 2, (outputWidth - scaledWidth) / 2, (outputHeight - scaledHeight) / 2);
    	 RectF rotateStickerRect = new RectF(stickerRect.left / outputWidth, stickerRect.top / outputHeight, stickerRect.right / outputWidth, stickerRect.bottom / outputHeight);
    	 final float normal[] = {
		    		0.0f, 1.0f,
		            1.0f, 1.0f,
		            0.0f, 0.0f,
		            1.0f, 0.0f,
	    	 };
    	 
    	 Matrix matrix = new Matrix();
    	 if(mFlipHorizontal) matrix.postScale(-1, 1, 0.5f, 0.5f);
    	 if(mFlipVertical) matrix.postScale(1, -1, 0.5f, 0.5f);
    	 // Flips and rotation act around the texture's center before any cropping.
    	 if(mRotation.asInt() != 0) matrix.postRotate(mRotation.asInt(), 0.5f, 0.5f);
		 // The translate and scale below map the visible part of the frame into 0..1. In the
		 // example, x is shifted by 0.5 and then halved, so x 0 and 1 become 0.25 and 0.75, the
		 // central half.
		 matrix.postTranslate(-rotateStickerRect.right, -rotateStickerRect.bottom);
    	 float scaleX = 1 / Math.abs(rotateStickerRect.width());
    	 float scaleY = 1 / Math.abs(rotateStickerRect.height());
    	 matrix.postScale(scaleX, scaleY, 0, 0);
    	 matrix.mapPoints(normal, normal);
    	 
    	 // 32 bytes hold 8 floats, which are the 4 vertices of two coordinates each; flip makes
    	 // the buffer readable from its start.
    	 FloatBuffer normalCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    	 normalCoords.put(normal);
    	 ((Buffer) normalCoords).flip();
    	 
    	 mTexture2CoordinatesBuffer = normalCoords;
    }
    
    public boolean isOpen(){
    	return mIsUpdate;
    }
    
    public void setLiveSpeed(int progress){
		// Progress 0 gives 150 ms, 50 gives 90 ms and 100 gives 30 ms. The zero check keeps
		// update's divisor nonzero.
		int delay = MAX - CHANGE_RANGE * progress / 100;
		if (delay!=0)mFrameDelay = delay;
    }
    
    public int getLiveSpeed(){
    	// Inverts setLiveSpeed with integer math: a 90 ms delay gives (60 * 100 / 120) = 50, then
    	// 100 - 50 = 50, clamped to 0..100.
    	int speed = mFrameDelay - MIN;
    	speed = speed * 100 / CHANGE_RANGE;
    	speed = 100 - speed;
    	speed =  Math.min(speed,100);
    	return Math.max(0,speed);
    }
    
    public void setOpen(boolean open) {
    	// Only update reads this flag, so the change takes effect on the next draw.
    	mIsUpdate = open;
	}
    
}
