/*
 * An on-screen editor lets the user drag gamepad button icons to new positions and resize the last
 * one touched with two zoom buttons. At construction it loads saved KeyMapping entries from
 * KeyMappingStore, or builds a default layout if there are none. It then decodes one icon per
 * mapping into itemBitmaps and paints them onto cacheBitmap. Each touch rebuilds overlayBitmap
 * through renderItems, and onDraw shows the overlay once one exists, otherwise cacheBitmap. items
 * and itemBitmaps are read by the same index, and position names the entry being dragged or
 * scaled. createDialog hosts the view; dismissing it saves the mappings if an overlay was drawn,
 * then frees the bitmaps through clearCache.
 */
package cn.cmgame.gamepad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class KeyValueSettingView extends View{
	
	/** Context */
	private Context mContext;
	/** 按键布局的缓存bitmap */
	private Bitmap cacheBitmap = null;
	/** 内部画的布 */
	private Canvas cacheCanvas = null;
	/** 画笔  */
	private Paint paint;
	
	/** 手指抬起的位置 */
	private int upX, upY;
	/** 手指放下的位置 */
	private int downX, downY;
	/** 按下时的触摸位置 */
	private int touchX, touchY;
	/** 物体位置 */
	private int itemX, itemY;
	/** 浮在上面的bitmap */
	private Bitmap touchedBitmap = null;
	/** 手指相对按下位置的偏移 */
	private int deltaX, deltaY;
	/** 所有的按键 */
	private List<KeyMapping> items = new ArrayList<KeyMapping>();
	
	/** 图标的bitmap */
	private List<Bitmap> itemBitmaps = new ArrayList<Bitmap>();
	
	private int screenWidth, screenHeight;
	
	/** 密度 */
	private int density = 1;
	//判断是否是横屏
	protected boolean landscape = false;
	/**
	 * Static, so every instance shares these values. saveItems sets them to half the width of each
	 * stick icon, and callers read them through the static getters.
	 */
	private static int radiusRight = 80;
	private static int radiusLeft = 80;
	
	/**
	 * Index into items and itemBitmaps, set by findItemAt on a hit. When a touch misses it keeps
	 * the last hit, and moves, resizes and renderItems(false) act on that entry.
	 */
	private int position;
	/**
	 * A fresh full-screen bitmap replaces this on every renderItems call. A non-null value when
	 * the dialog closes means the user touched the view, which is what triggers saving.
	 */
	private Bitmap overlayBitmap;
	
	private Bitmap zoomInBitmap, zoomOutBitmap;
	/**
	 * Zoom button centres sit at fixed pixel offsets; zoomOutX lies 100 px to the right of
	 * zoomInX.
	 */
	private int zoomInX = 0, zoomOutX = 0, zoomY = 0;
	private float scale = 1f;
	// 选中的item位置
	private int selectedX = 0, selectedY = 0;
	
	/**
	 * The unscaled icon of the last item released. Each zoom step rescales this original, so
	 * repeated steps do not compound resampling.
	 */
	private Bitmap selectedBitmap;
	private boolean zoomInPressed = false, zoomOutPressed = false;
	
	
	public KeyValueSettingView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {

		// Must run first, because the branch below picks saved or default layout by whether items
		// is empty.
		loadSavedItems();
		
		zoomInBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_zoom_in"));
		zoomOutBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_zoom_out"));
		
		landscape = this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		// The int cast truncates, so a factor of 1.5 becomes 1.
		density = (int) UiDimens.sDpi;
		screenHeight = GamepadManager.getDefaultInstance().getHeight();
		screenWidth = GamepadManager.getDefaultInstance().getWidth();
		
		// For example, a 1920 px wide screen and an 80 px icon give zoomInX 1740 and zoomOutX
		// 1840.
		zoomInX = screenWidth - zoomInBitmap.getWidth() - 100;
		zoomY = 150;
		zoomOutX = zoomInX + 100;

		if (cacheBitmap == null) {
			cacheBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cacheBitmap);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(180);
		cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DARKEN);
		
		if (items != null && items.size() > 0){
			
			for (KeyMapping item : items) {
				// A mapping with key code 0 gets no icon, so itemBitmaps becomes shorter than
				// items, and drawItems then returns without drawing.
				if(item.getKeyCode() != 0){
					itemBitmaps.add(loadButtonBitmap(item.getKeyCode()));
				}
			}
			
			drawItems(itemBitmaps, items, cacheCanvas);
			
		}else{
			loadDefaultItems();
			
		}
		
	}

	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(overlayBitmap != null){
			canvas.drawBitmap(overlayBitmap, 0, 0, paint);
		}else{
			canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		}
		
	}

	/**画一堆bitmap */
	public void drawItems(List<Bitmap> pImages, List<KeyMapping> pItems, Canvas canvas) {
		if (pImages == null || pImages.size() <= 0 || items == null
				|| items.size() <= 0)
			return;
		if (pImages.size() != items.size()) {
			return;
		}
		for (int i = 0; i < pImages.size(); i++) {
			Bitmap image = pImages.get(i);
			if (image == null) {
				continue;
			}
			float s = pItems.get(i).getSize();
			int x = pItems.get(i).getX();
			int y = pItems.get(i).getY();
			
			int scaledWidth = (int) (image.getWidth() * s);
			int scaledHeight = (int) (image.getHeight() * s);
			// A size of 1.5 turns an 80 px icon into 120 px. A size of 0 or 3 fails this test, and
			// the icon is drawn at its natural size.
			if(scaledHeight == 0 || scaledWidth == 0 || s < 0.5 || s > 2){
				
				drawBitmapAt(image, x, y, canvas);
				continue;
			}

			Bitmap bitmap = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);
			// Removing and re-adding at i keeps the list order and length unchanged.
			pImages.remove(i);
			pImages.add(i, bitmap);
			
			drawBitmapAt(bitmap, x, y, canvas);

		}
	}

	/**
	 * 画一个bitmap
	 * @param bitmapToDraw	-	要画的Bitmap
	 * @param x				-	位置x
	 * @param y				-	位置y
	 */
	public void drawBitmapAt(Bitmap bitmapToDraw, int x, int y, Canvas canvas) {
		
		if(bitmapToDraw != null){
			// Subtracting half the width and height centres the icon, so an 80x80 icon at
			// (200,300) gets its top-left corner at (160,260). invalidate schedules onDraw.
			canvas.drawBitmap(bitmapToDraw, x - bitmapToDraw.getWidth() / 2,
					y - bitmapToDraw.getHeight() / 2, paint);
			invalidate();
		}
	}
	
	/**
	 * Returns the first icon whose box contains the point and stores its index in position.
	 * itemX/itemY are left at the last item examined, which is the hit item on success;
	 * ACTION_MOVE and ACTION_UP use them as the drag origin. A null icon at any index ends the
	 * search with no hit.
	 */
	public Bitmap findItemAt(int touchX, int touchY){
		if(items != null && items.size() > 0){
			for(int i = 0; i < items.size(); i++){
				
				itemX = items.get(i).getX();
				itemY = items.get(i).getY();
				Bitmap bitmap = itemBitmaps.get(i);
				if(bitmap == null){
					return null;
				}
				
				if(isPointInside(touchX, touchY, itemX , itemY, bitmap.getWidth(), bitmap.getHeight())){
					position = i;
					return bitmap;
				}
				
			}
		}
		return null;
	}
	
	/**
	 * 判断点是否在以某点为中心的区域内
	 * @param x		-	点的坐标
	 * @param y
	 * @param ax		-	区域的中心坐标
	 * @param ay
	 * @param width		-	区域宽
	 * @param height	-	区域高
	 * @return 点在区域内时返回 true
	 */
	private boolean isPointInside(int x, int y, int ax, int ay, int width, int height){
		// Bounds are inclusive, so a width of 80 centred at 200 accepts x from 160 to 240.
		if(x < ax - width/2 || x > (ax + width/2)){
			return false;
		}
		if(y < ay - height/2 || y > (ay + height/2)){
			return false;
		}
		return true;
	}

	/**
	 * Down hit-tests the icons, then the zoom buttons. Move redraws every other icon plus the
	 * dragged one, offset by the finger's travel. Up commits the new centre and makes the item the
	 * current selection.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		
		switch (event.getAction()) {
//		按下时
		case MotionEvent.ACTION_DOWN:
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			
			downX = touchX;
			downY = touchY;
			deltaX = 0;
			deltaY = 0;
			zoomInPressed = false;
			zoomOutPressed = false;
			
			touchedBitmap = findItemAt(touchX, touchY);
			
			if(touchedBitmap == null){
				
				zoomInPressed = isPointInside(touchX, touchY, zoomInX, zoomY, zoomInBitmap.getWidth(), zoomInBitmap.getHeight());
				zoomOutPressed = isPointInside(touchX, touchY, zoomOutX, zoomY, zoomOutBitmap.getWidth(), zoomOutBitmap.getHeight());
				
				// renderItems(true) draws every item. When a zoom button is pressed with a
				// selection active, the selected item is left out because drawSelected redraws it
				// at the new scale.
				Canvas canvas = renderItems(!((zoomInPressed || zoomOutPressed) && selectedBitmap != null));
				
				if(zoomInPressed || zoomOutPressed){
					drawBitmapAt(zoomInBitmap, zoomInX, zoomY, canvas);
					drawBitmapAt(zoomOutBitmap, zoomOutX, zoomY, canvas);
				}
				
				if(zoomOutPressed){
					// The zoom-out button shrinks the selection. From 1 the scale goes 0.8, 0.64,
					// 0.512, then clamps at 0.5. Zoom-in goes 1.2, 1.44, 1.728, then clamps at 2.
					scale *= 0.8;
					if(scale < 0.5f){
						scale = 0.5f;
					}
					drawSelected(selectedX, selectedY, scale, canvas);
				}else if(zoomInPressed){
					scale *= 1.2;
					if(scale > 2f){
						scale = 2f;
					}
					drawSelected(selectedX, selectedY, scale, canvas);
				}else{
					// A tap on empty space resets scale to 1 without changing any stored size.
					scale = 1f;
				}
				
				// Returning false from ACTION_DOWN means Android sends no further events of this
				// gesture here.
				return false;
			}
			
			break;
//		手指移动时
		case MotionEvent.ACTION_MOVE:
			
			
			// The offset is measured from the down point, not the previous move, so the icon
			// follows the finger without drift.
			deltaX = (int) (event.getX() - downX);
			deltaY = (int) (event.getY() - downY);
			
			
			// itemX/itemY still hold the hit item's centre from findItemAt, so the stored position
			// keeps its pre-drag value until ACTION_UP.
			items.get(position).setX(itemX);
			items.get(position).setY(itemY);
			
			Canvas canvas = renderItems(false);				
				
				
				if(zoomInPressed || zoomOutPressed){
					drawBitmapAt(zoomInBitmap, zoomInX, zoomY, canvas);
					drawBitmapAt(zoomOutBitmap, zoomOutX, zoomY, canvas);
				}else{
					drawBitmapAt(touchedBitmap, deltaX + itemX, deltaY + itemY, canvas);
					
				}
					
			
			break;
//		手指弹起时
		case MotionEvent.ACTION_UP:			
			
			upX = (int) event.getX();
			upY = (int) event.getY();
			
			// An item at (200,300) dragged by (+50,-20) ends at (250,280).
			itemX = itemX + deltaX;
			itemY = itemY + deltaY;
			
			
			
			Canvas canvas1 = renderItems(false);
			
			items.get(position).setX(itemX);
			items.get(position).setY(itemY);
			drawBitmapAt(touchedBitmap, itemX, itemY, canvas1);
			
			if(touchedBitmap != null){
				// Decoded fresh at resource size. scale then starts from the stored size if it
				// lies within 0.5 to 2.
				selectedBitmap = loadButtonBitmap(items.get(position).getKeyCode());
				scale = items.get(position).getSize();
				if(scale < 0.5f || scale > 2f){
					scale = 1f;
				}
				selectedX = itemX;
				selectedY = itemY;
			}
				
			// Only horizontal travel is checked; under 20 px counts as a tap and shows the zoom
			// buttons.
			if(Math.abs(upX - touchX) < 20 && selectedBitmap != null){
				// 轻点时显示缩放按钮
				drawBitmapAt(zoomInBitmap, zoomInX, zoomY, canvas1);
				drawBitmapAt(zoomOutBitmap, zoomOutX, zoomY, canvas1);
			}
			
			
			
		}

		return true;
	}
	
	/**
	 * Scales selectedBitmap by s, swaps the result into itemBitmaps at position, stores s as the
	 * mapping's size, and draws it at the selection centre. Nothing happens when there is no
	 * selection or the selection sits at (0,0).
	 */
	private void drawSelected(int x, int y, float s, Canvas canvas){
		if(selectedBitmap != null && (selectedX != 0 || selectedY != 0)){
			int scaledWidth = (int) (selectedBitmap.getWidth() * s);
			int scaledHeight = (int) (selectedBitmap.getHeight() * s);
			if(scaledHeight == 0 || scaledWidth == 0 || s < 0.5 || s > 2){
				
				drawBitmapAt(selectedBitmap, x, y, canvas);
				return;
			}

			Bitmap bitmap = Bitmap.createScaledBitmap(selectedBitmap, scaledWidth, scaledHeight, false);
			itemBitmaps.remove(position);
			itemBitmaps.add(position, bitmap);
			
			items.get(position).setSize(s);
			
			drawBitmapAt(bitmap, x, y, canvas);
		}
		
	}
	
	/**
	 * Allocates a new overlay on every call; false omits the item at position so the caller can
	 * draw it elsewhere.
	 */
	private Canvas renderItems(boolean clearCanvas){
		overlayBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlayBitmap);
		
		if(clearCanvas){
			for (int i = 0; i < itemBitmaps.size(); i++) {
				drawBitmapAt(itemBitmaps.get(i), items.get(i).getX(), items.get(i).getY(), canvas);
			}
		}else {
			for (int i = 0; i < itemBitmaps.size(); i++) {
				if(position != i){
					drawBitmapAt(itemBitmaps.get(i), items.get(i).getX(), items.get(i).getY(), canvas);
				}
			}
		}
		
		return canvas;
	}

	/**
	 * 加载默认的按键布局
	 */
	private void loadDefaultItems() {
		itemBitmaps.clear();
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_A));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_B));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_X));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_Y));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_L1));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_R1));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_THUMBL));
		itemBitmaps.add(loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_THUMBR));
		
		int startX = 60 * density;		//x位置
		int startY1 = 150 * density;	//y上位置
		int startY2 = 300 * density;	//y下位置
		
		if(landscape){
			for(int i = 0; i < itemBitmaps.size(); i++){
				startX += 60;
				KeyMapping keyEventBundle = new KeyMapping();
				keyEventBundle.setKeyCode(KeyMapper.DEFAULT_KEY_CODES[i]);
				
				if(i % 2 != 0){
					keyEventBundle.setX(startX - 40);
					keyEventBundle.setY(startY1);
				}else {
					keyEventBundle.setX(startX);
					keyEventBundle.setY(startY2);
				}
						
				items.add(keyEventBundle);
				
				drawBitmapAt(itemBitmaps.get(i), keyEventBundle.getX(), keyEventBundle.getY(), cacheCanvas);
				
			}
		} else{
			for(int i = 0; i < itemBitmaps.size(); i++){
				startX += 50;
				KeyMapping keyEventBundle = new KeyMapping();
				keyEventBundle.setKeyCode(KeyMapper.DEFAULT_KEY_CODES[i]);
				
				if(i % 2 != 0){
					keyEventBundle.setX(startY1);
					keyEventBundle.setY(startX - 40);
				}else {
					keyEventBundle.setX(startY2);
					keyEventBundle.setY(startX);
				}
				
				items.add(keyEventBundle);
				
				drawBitmapAt(itemBitmaps.get(i), keyEventBundle.getX(), keyEventBundle.getY(), cacheCanvas);
				
			}
		}
		
	}
	
	/**
	 * Returns null for any other key code.
	 */
	private Bitmap loadButtonBitmap(int keyCode){
		Bitmap bitmap = null;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_a"));
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_b"));
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_stick_l"));
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_stick_r"));
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_x"));
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_y"));
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_lb"));
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId("gc_gamepad_rb"));
			break;
		}
		return bitmap;
	}
	
	/**
	 * Saves each mapping, then recomputes the shared stick radii.
	 */
	public void saveItems(){
		if (items != null && items.size() > 0){
			
			for (KeyMapping keyMapping : items) {
				KeyMappingStore.saveMapping(keyMapping);
			}
		}
		updateRadii();
	}
	
	private void updateRadii(){
		int left = loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_THUMBL).getWidth();
		setRadiusLeft(left / 2);
		int right = loadButtonBitmap(KeyEvent.KEYCODE_BUTTON_THUMBR).getWidth();
		setRadiusRight(right / 2);
	}
	
	/**
	 * Loads one saved mapping per default key code in array order; key codes with no saved mapping
	 * are skipped.
	 */
	private void loadSavedItems(){
		for (int i = 0; i < KeyMapper.DEFAULT_KEY_CODES.length; i++) {
			KeyMapping keyMapping = KeyMappingStore.loadMapping(KeyMapper.DEFAULT_KEY_CODES[i]);
			if(keyMapping != null){
				items.add(keyMapping);
			}
			
		}
	}
	
	/**
	 * Recycles every bitmap the view owns and nulls overlayBitmap. The dismiss listener therefore
	 * reads overlayBitmap before calling this.
	 */
	public void clearCache() {
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		if (itemBitmaps != null) {

			for (int i = 0; i < itemBitmaps.size(); i++) {
				Bitmap bitmap = itemBitmaps.get(i);
				if (bitmap == null	|| bitmap.isRecycled()) {
					continue;
				}
				bitmap.recycle();

			}
			itemBitmaps.clear();
		}

		if(overlayBitmap != null){
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		if (cacheCanvas != null) {
			cacheCanvas = null;
		}

	}
	
	
	/**
	 * Shows the view in a full-screen dialog with window alpha 0.4. On dismiss it resets
	 * KeyMapper.mappingVersion and, if the layout was touched, drops KeyMapper.keyMappings before
	 * saving.
	 */
	public Dialog createDialog(){
		Dialog dialog = new Dialog(mContext, ResourceUtil.getStyleId("Dialog_Fullscreen"));
		dialog.setContentView(this);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				KeyMapper.mappingVersion = 0;
				if(overlayBitmap != null){
					
					if(KeyMapper.keyMappings != null){
						KeyMapper.keyMappings.clear();
						KeyMapper.keyMappings = null;
					}
					
					saveItems();
				}
				clearCache();
			}
		});
		dialog.show();
		dialog.setCancelable(true);
		// Attributes are changed after show and applied again through setAttributes.
		WindowManager.LayoutParams wmlp  = dialog.getWindow().getAttributes();
		wmlp.alpha = 0.4f;
		dialog.getWindow().setAttributes(wmlp);
		
		
		return dialog;
	}

	public static void setRadiusRight(int radiusRight) {
		KeyValueSettingView.radiusRight = radiusRight;
	}

	public static int getRadiusRight() {
		return radiusRight;
	}

	public static void setRadiusLeft(int radiusLeft) {
		KeyValueSettingView.radiusLeft = radiusLeft;
	}

	public static int getRadiusLeft() {
		return radiusLeft;
	}
}
