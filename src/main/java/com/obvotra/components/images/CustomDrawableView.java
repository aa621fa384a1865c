/*
 * Shows one editable photo as an ImageView. A loader reads a bitmap from a file, a Drawable or a
 * Bitmap, sizes it to a box and keeps the edit values in public fields: position, zoom, rotation,
 * flips, skew, brightness, contrast, hue, saturation and alpha. Most setters store a value and
 * call applyEffects. It draws bmp_scaled through one combined ColorMatrix into alteredBitmap and
 * rebuilds matrix_img from the fields, while movOnly and zoomOnly change only the matrix. onDraw
 * and imgClick both map the image rectangle through the image matrix, one for the dashed selection
 * border and one for hit tests. A loader must run before effects, zooming or saving, since they
 * read bmp_scaled and img_width/img_height.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.utils.Masks;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//basic drawableView that can be operated with values
public class CustomDrawableView extends ImageView {
    /**
     * Set by the photo loaders, copied by copy_from, and replaced by the written file's path after
     * a successful four-argument save.
     */
    public String photoPath;

    /**
     * The matrix handed to the view. applyEffects and zoomOnly rebuild it from the edit fields,
     * while the loaders and movOnly add translations to whatever it already holds.
     */
    public Matrix matrix_img;
    private Bitmap finalBitmap;

    final int color = 0xff0011aa;
    Paint paint = new Paint();
    Paint dashPaint = new Paint();
    Paint paint_frame = new Paint();
    /**
     * In applyEffects and zoomOnly, x0 and y0 are the view point the bitmap's centre lands on. rot
     * is in degrees. img_width and img_height are bmp_scaled's size in pixels, set by the loaders.
     */
    public int x0,y0; public int rot=0, img_height, img_width;
    /**
     * scale is the fit factor a loader picked. rscale and sscale are the horizontal and vertical
     * zoom factors used when the matrix is rebuilt, and 1 means no zoom.
     */
    public float scale, sscale=1,rscale=1;
    /**
     * Each is 1 or -1 and multiplies its zoom factor, so -1 mirrors the image about its centre.
     */
    public int fliph=1,flipv=1;
    /**
     * bright is a per-channel offset in 0 to 255 units. contr and sat are factors where 1 leaves
     * the image unchanged. skewh and skewv go straight to Matrix.postSkew.
     */
    public float bright=1, skewh=0, skewv=0, contr=1, sat=1;
    public int alpha = 255;
    /**
     * The decoded source. bmp_scaled is its copy sized img_width by img_height, which the filters
     * work on and the simple save writes.
     */
    public Bitmap bmp;
    public Bitmap bmp_scaled;
    public Boolean menuOn = false,selected = false;
    public Masks.Mask mask;
    /**
     * Set by each loader on success. Until then onDraw skips the bounds mapping and the border.
     */
    boolean loaded = false;

    /**
     * Builds the paints and an identity matrix. The border stroke is 2 dp here but a fixed 5 px in
     * the AttributeSet constructor, and the fill alpha is 125 here against 200 there.
     */
    public CustomDrawableView(Context context) {
        super(context);
        paint.setARGB(125, 75, 75, 75);
        paint.setAntiAlias(true);

        dashPaint.setARGB(180, 255, 255, 255);

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(Utils.dpToPixels(context, 2));
        // 10 px drawn, then a 20 px gap.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        matrix_img = new Matrix();
        matrix_img.setScale(1, 1);
        // setRotate replaces the whole matrix, so matrix_img starts as identity.
        matrix_img.setRotate(0);

        // Created here because copy_from calls set on both, which needs non-null targets.
        darknessPaint = new Paint();
        colormatrix = new ColorMatrix();

    }

    public CustomDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setARGB(200, 75, 75, 75);
        paint.setAntiAlias(true);

        dashPaint.setARGB(180, 255, 255, 255);

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(5);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        matrix_img = new Matrix();
        matrix_img.setScale(1, 1);
        matrix_img.setRotate(0);

        darknessPaint = new Paint();
        colormatrix = new ColorMatrix();
    }
    public void setMask(Masks.Mask m) { mask = m; }
    /**
     * copy_from shares bmp and bmp_scaled with its source view, so destroying either view also
     * recycles bitmaps the other still draws.
     */
    public void destroy() {

        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }

        if (bmp_scaled != null){
            bmp_scaled.recycle();
            bmp_scaled = null;
        }
        if (alteredBitmap != null){
            alteredBitmap.recycle();
            alteredBitmap = null;
        }
        if (finalBitmap != null){
            finalBitmap.recycle();
            finalBitmap = null;
        }
    }

    private boolean showDashedLine = false;
    /**
     * Only this constructor can turn on the dashed border; the others leave it off.
     */
    public CustomDrawableView(Context context, boolean dashed_line) {
        this(context);
        showDashedLine = dashed_line;
    }

    /**
     * Makes this view a duplicate of src, shifted 20 px right and down. Paints, colour and image
     * matrices and all edit values are copied, and bmp and bmp_scaled are the same Bitmap objects.
     * Mask, selection and showDashedLine stay as they are.
     */
    public void copy_from(CustomDrawableView src) {
        photoPath = src.photoPath;
        paint.set(src.paint);
        dashPaint.set(src.dashPaint);
        darknessPaint.set(src.darknessPaint);
        colormatrix.set(src.colormatrix);

        matrix_img.set(src.matrix_img);

        img_height = src.img_height;
        img_width = src.img_width;
        // The 20 px goes into both x0/y0 and the matrix, so the shift survives when applyEffects
        // rebuilds the matrix from x0 and y0.
        x0 = src.x0+20;
        y0 = src.y0+20;
        matrix_img.postTranslate(20,20) ;

        rot = src.rot;
        fliph = src.fliph;
        flipv = src.flipv;
        skewv = src.skewv;
        skewh = src.skewh;
        scale = src.scale;
        sscale = src.sscale;
        rscale = src.rscale;
        bright = src.bright;
        contr = src.contr;
        sat = src.sat;
        hue = src.hue;
        bmp = src.bmp;
        alpha = src.alpha;
        this.setAlpha(alpha);
        bmp_scaled = src.bmp_scaled;
        bounds = new RectF(0, 0, img_width, img_height);
        loaded = src.loaded;

        // bmp_scaled is shown first, then applyEffects swaps in a freshly filtered copy and
        // rebuilds the matrix from the copied fields.
        this.setImageBitmap(bmp_scaled);
        this.setImageMatrix(matrix_img);
        applyEffects();
        invalidate();
    }

    /**
     * Only the editable values are copied. The matrix, displayed bitmap, bmp_scaled, photoPath and
     * mask stay as they were, and bounds is built from this view's own size. Nothing is redrawn until
     * applyEffects runs.
     */
    public void copy_data(CustomDrawableView src) {
        if (src != null) {
            x0 = src.x0;
            y0 = src.y0;
            rot = src.rot;
            fliph = src.fliph;
            flipv = src.flipv;
            skewv = src.skewv;
            skewh = src.skewh;
            scale = src.scale;
            sscale = src.sscale;
            rscale = src.rscale;
            bright = src.bright;
            contr = src.contr;
            sat = src.sat;
            hue = src.hue;
            bmp = src.bmp;
            alpha = src.alpha;
            bounds = new RectF(0, 0, img_width, img_height);
            loaded = src.loaded;
        }
    }

    /**
     * d must be a BitmapDrawable, or the cast throws ClassCastException. The image is centred in
     * the dw by dh box whose top-left is (x, y).
     */
    public void loadDrawable(Drawable d, int dw, int dh, int x, int y, boolean iselected){
        bmp = ((BitmapDrawable) d).getBitmap();

        // A bitmap that fits keeps its size. Otherwise its longer side becomes the box side
        // divided by 1.3: 2000x1000 into dw 1080 gives scale 1080/2600 = 0.415, width (int)830.8 =
        // 830 and height round(415.4) = 415.
        if (bmp.getHeight()<= dh && bmp.getWidth()<= dw) {
            img_height = bmp.getHeight();
            img_width = bmp.getWidth();
        }
        else {

            // The two tests are complements, so exactly one branch runs, and a square bitmap takes
            // the height branch.
            if (bmp.getHeight()<bmp.getWidth()) {
                scale = (float) (dw / (bmp.getWidth() * 1.3));
                img_height = Math.round(bmp.getHeight() * scale);
                img_width = (int) (dw / 1.3);
            }

            if (bmp.getHeight()>=bmp.getWidth()) {
                scale = (float) ((float) dh / (bmp.getHeight() * 1.3));
                img_width = Math.round(bmp.getWidth()*scale);
                img_height = (int) (dh / 1.3);
            }

        }

        // Here x0, y0 is the image's top-left rather than its centre: the gap left in the box is
        // split evenly, then the box origin is added.
        x0 = ((dw-img_width)/2) + x;
        y0 = ((dh - img_height) / 2)+y;
        matrix_img.postTranslate(x0 , y0);

        bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, true);

        this.setImageBitmap(bmp_scaled);

        bounds = new RectF(0, 0, img_width, img_height);

        this.selected = iselected;
        loaded=true;

        invalidate();
    }

    public void loadPhoto(String chosenPhoto,int whereFrom, int dw, int dh, int x, int y, boolean iselected, int size){
        loadPhoto(chosenPhoto,whereFrom, dw,dh,x,y,iselected,size,false);
    }
    /**
     * decodeFile gets min(size, max(dw, dh)/2) as its size, e.g. 960 for size 1024 and a 1080x1920
     * box. When decoding gives null, only photoPath and bmp change.
     */
    public void loadPhoto(String chosenPhoto,int whereFrom, int dw, int dh, int x, int y, boolean iselected, int size, boolean force_load){
        photoPath = chosenPhoto;
        try {
            bmp = ImageUtils.decodeFile(new File(chosenPhoto),Math.min(size, Math.max(dw, dh) / 2), force_load);
            if (bmp != null) {
                if (bmp.getHeight() <= dh && bmp.getWidth() <= dw) {
                    img_height = bmp.getHeight();
                    img_width = bmp.getWidth();
                } else {

                    // Both sides take the same 1/1.3 margin, so the photo keeps its shape.
                    if (bmp.getHeight() < bmp.getWidth()) {
                        scale = (float) ((float) dw / (bmp.getWidth() * 1.3));
                        img_height = Math.round(bmp.getHeight() * scale);
                        img_width = (int) (dw / 1.3);
                    }

                    if (bmp.getHeight() >= bmp.getWidth()) {
                        scale = (float) ((float) dh / (bmp.getHeight() * 1.3));
                        img_width = Math.round(bmp.getWidth() * scale);
                        img_height = (int) (dh / 1.3);
                    }

                }

                // Moving by the box centre and back by half the image puts the image centre on
                // (dw/2, dh/2). Integer halves round toward zero, so 415/2 = 207.
                x0 = ((dw) / 2);
                y0 = ((dh) / 2);
                matrix_img.postTranslate(x0, y0);
                matrix_img.postTranslate(-img_width / 2, -img_height / 2);
                // A recycled bitmap can't be read, so it is decoded again through the overload
                // that also takes the path and a true flag.
                if (bmp !=null && bmp.isRecycled()) {
                    bmp = ImageUtils.decodeFile(new File(chosenPhoto), Math.min(size, Math.max(dw, dh) / 2), chosenPhoto, true);
                }
                bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, true);

                this.setImageBitmap(bmp_scaled);
                this.setImageMatrix(matrix_img);
                bounds = new RectF(0, 0, img_width, img_height);

                this.selected = iselected;
                loaded = true;
                invalidate();
            }
        }
        catch (NullPointerException e){
            Utils.log_e("imageutils","Error loading bmp");
        }
    }

    public void loadPhotoMax(String chosenPhoto, int dw, int dh, boolean iselected, int size){
        loadPhotoMax(chosenPhoto, dw,dh,iselected, size,0,0);
    }

    /**
     * Fills the box with no margin by setting the longer side to dw or dh. scale is then raised
     * until img_height reaches min_height and img_width reaches min_width, and a 0 skips either
     * check. For example, 1000x2000 into 1080x1920 gives scale 0.96 and 960x1920, then min_width
     * 1080 raises scale to 1.08 and the size to 1080x2160.
     */
    public void loadPhotoMax(String chosenPhoto, int dw, int dh, boolean iselected, int size,float min_width, float min_height){
        photoPath = chosenPhoto;
        try {
            bmp = ImageUtils.decodeFile(new File(chosenPhoto),Math.min(size, Math.max(dw, dh) / 2));
            if (bmp != null) {
               if (bmp.getHeight()<bmp.getWidth()) {
                    scale = (float)dw / (bmp.getWidth());
                    img_height = Math.round(bmp.getHeight() * scale);
                    img_width = (dw);
                }

                if (bmp.getHeight()>=bmp.getWidth()) {
                    scale = (float)dh / (bmp.getHeight());
                    img_width = Math.round(bmp.getWidth() * scale);
                    img_height = (dh);
                }
                Utils.log_d("cdv","h min"+min_height+" img_height "+img_height+" scale "+scale+" min/img "+min_height/img_height);
                Utils.log_d("cdv","w min"+min_width+" img_width "+img_width+" scale "+scale+" min/img "+min_width/img_width);
                if (min_height>0 && img_height<min_height) {
                    scale *= min_height/img_height;
                    Utils.log_d("cdv","adjust height scale "+scale);
                    img_height = Math.round(bmp.getHeight() * scale);
                    img_width = Math.round(bmp.getWidth() * scale);
                }
                // Raising scale for width only makes the height larger, so a min_height already
                // met stays met.
                if (min_width>0 && img_width < min_width) {
                    scale *= min_width/img_width;
                    Utils.log_d("cdv","adjust width scale "+scale);
                    img_height = Math.round(bmp.getHeight() * scale);
                    img_width = Math.round(bmp.getWidth() * scale);
                }

                x0 = ((dw) / 2);
                y0 = ((dh) / 2);
                matrix_img.postTranslate(x0,y0);
                matrix_img.postTranslate(-img_width/2,-img_height/2);
                if (bmp !=null && bmp.isRecycled()) {
                    bmp = ImageUtils.decodeFile(new File(chosenPhoto), Math.min(size, Math.max(dw, dh) / 2), chosenPhoto, true);
                }
                bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, true);

                this.setImageBitmap(bmp_scaled);
                this.setImageMatrix(matrix_img);
                bounds = new RectF(0, 0, img_width, img_height);

                this.selected = iselected;
                loaded = true;
                invalidate();
            }
        }
        catch (NullPointerException e){
            Utils.log_e("imageutils","Error loading bmp");
        }
    }

    /**
     * Decodes at a fixed 700 and always rescales, even a small bitmap, so the longer side becomes
     * the box side divided by 1.2. A square bitmap takes the width branch. For example, 800x600
     * into dw 1080 gives scale 1.125 and 900x675.
     */
    public void loadPhoto(String chosenPhoto, int dw, int dh, int x, int y, boolean iselected, int size, boolean force_load){
        photoPath = chosenPhoto;
        try {
            bmp = ImageUtils.decodeFile(new File(chosenPhoto),700,force_load);
            if (bmp != null){
                if (bmp.getHeight()<=bmp.getWidth()){
                    scale = (float) ((float)dw/(bmp.getWidth()*1.2));
                    img_height = Math.round(bmp.getHeight()*scale);
                    img_width = (int) (dw/1.2);
                }else{
                    scale = (float) ((float)dh/(bmp.getHeight()*1.2));
                    img_height = (int) (dh/1.2);
                    img_width = Math.round(bmp.getWidth()*scale);
                }
                x0 = (dw)/2;
                y0 = (dh)/2;
                matrix_img.postTranslate(x0,y0);
                matrix_img.postTranslate(-img_width/2,-img_height/2);
                if (bmp !=null && bmp.isRecycled()) {
                    bmp = ImageUtils.decodeFile(new File(chosenPhoto), 700, chosenPhoto, true);
                }
                bmp_scaled =  BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, true);
                this.setImageBitmap(bmp_scaled);
                bounds = new RectF(0, 0, img_width, img_height);
                this.selected = iselected;
                loaded = true;
                invalidate();
            }

        }
        catch (NullPointerException e){
            Utils.log_e("imageutils","Error loading bmp");
        }
    }

    /**
     * Shows bmp itself, with the fit done by matrix_img's scale, and the box shape picks the side
     * to fit. For example, 1000x500 in a 540x960 box gives scale 0.54 and 540x270, centred at
     * (270, 480).
     */
    public void loadBmp(Bitmap bmp, int dw, int dh){
        if (bmp != null) {
            this.bmp = bmp;
            if (dh > dw) {
                scale = (float) dw / (bmp.getWidth());
                img_height = Math.round(bmp.getHeight() * scale);
                img_width = (dw);
            } else {
                scale = (float) dh / (bmp.getHeight());
                img_width = Math.round(bmp.getWidth() * scale);
                img_height = (dh);
            }
            x0 = (dw) / 2;
            y0 = (dh) / 2;
            sscale = scale;
            // setScale discards any earlier matrix, so reloading here does not stack translations
            // as the other loaders do.
            matrix_img.setScale(scale,scale);
            matrix_img.postTranslate(x0, y0);
            matrix_img.postTranslate(-(img_width) / 2, -(img_height) / 2);

            this.setImageBitmap(bmp);
            this.setImageMatrix(matrix_img);

            // When a side rounds to zero, as for a very thin bitmap, scaling is skipped and bmp is
            // reused as bmp_scaled.
            if(img_height > 0 && img_width >0 )
                bmp_scaled = BitmapHelper.getInstance().createScaledBitmap(bmp, img_width, img_height, true);
            else
                bmp_scaled = bmp;
            bounds = new RectF(0, 0, img_width, img_height);
            loaded = true;
            invalidate();
        }
    }
    RectF border = new RectF();
    RectF bounds;

    @Override
    protected void onDraw(Canvas canvas){
        if(loaded) {
            // bounds becomes the image's on-screen bounding box. The selection border sits 10 px
            // outside it and is drawn only when showDashedLine is set.
            bounds.set(0, 0, img_width, img_height);
            // mapRect gives the axis-aligned box around the transformed rectangle, so a rotated or
            // skewed image's border encloses its whole turned shape.
            getImageMatrix().mapRect(bounds);

            if (selected) {
                border.set(bounds);
                border.left -= 10;
                border.right += 10;
                border.top -= 10;
                border.bottom += 10;
                if (showDashedLine){ canvas.drawRoundRect(border, 10, 10, dashPaint);}
            }
        }

        // A recycled alteredBitmap is replaced by a new empty bitmap with bmp_scaled's size and
        // config, or ARGB_8888 when the config is unknown.
        if (alteredBitmap!=null && alteredBitmap.isRecycled()) {
            Bitmap.Config bc = bmp_scaled.getConfig();
            if (bc != null) {
                alteredBitmap = BitmapHelper.getInstance().createBitmap(bmp_scaled.getWidth(), bmp_scaled.getHeight(), bc);
            }
            else {
                alteredBitmap = BitmapHelper.getInstance().createBitmap(bmp_scaled.getWidth(), bmp_scaled.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }

        // The border is drawn first, so the image paints over any part of it that they share.
        super.onDraw(canvas);

    }

    /**
     * Invalidates only on a real change, and deselect works the same way.
     */
    public void select(){
        if (!selected) {
            selected = true;
            invalidate();
        }
    }

    public void deselect(){
        if (selected) {
            selected = false;
            invalidate();
        }
    }

    /**
     * Relative zoom: v is added to the vertical factor and both factors take the sum, so sscale 1
     * and v 0.25 give 1.25.
     */
    public void zoom(Float v) {
        this.zoomA(v+sscale);
    }

    Paint darknessPaint;
    ColorMatrix colormatrix;
    /**
     * Zooms by rebuilding only the matrix, without refiltering. bmp_scaled must be non-null.
     */
    public void zoomOnly(Float v) {
        float old_rscale = rscale;
        float old_sscale = sscale;
        sscale = v;
        rscale = v;
        matrix_img.preTranslate(-x0, -y0);
        matrix_img.preTranslate(fliph*old_rscale*bmp_scaled.getWidth() / 2, flipv*old_sscale*bmp_scaled.getHeight() / 2);
        // setScale resets the matrix. The result is just the flip-signed scale, with the bitmap
        // centre placed at (x0, y0) and no rotation or skew, until the next applyEffects restores
        // them from rot, skewh and skewv.
        matrix_img.setScale(fliph*rscale, flipv*sscale);

        matrix_img.postTranslate(-fliph*rscale * bmp_scaled.getWidth() / 2, -flipv*sscale * bmp_scaled.getHeight() / 2);
        matrix_img.postTranslate(x0, y0);

        this.setImageMatrix(matrix_img);
        invalidate();
    }

    public void zoomA(Float v) {
        sscale = v;
        rscale = v;
        applyEffects();
    }

    /**
     * Like the other value setters, it stores one value and calls applyEffects. Once a bitmap is
     * loaded, that allocates a new filtered bitmap of bmp_scaled's size on every call.
     */
    public void rotA(int v) {
        rot = v;
        applyEffects();
    }

    public void contrA(Float v) {
        contr = v;
        applyEffects();
    }

    public void brightA(Float v) {
        bright = v;
        applyEffects();
    }

    public void satA(Float v) {
        sat = v;
        applyEffects();
    }

    public void hueA(Float v) {
        hue = v;
        applyEffects();
    }

    /**
     * Clamps p_val into [-p_limit, p_limit]: cleanValue(200, 180) is 180, while -30 stays -30.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    public void movA(int dx, int dy) {
        x0 +=dx;
        y0 +=dy;
        applyEffects();
    }
    /**
     * Moves without refiltering. x0 and y0 stay in step with the matrix, so a later applyEffects
     * rebuild starts from the moved position.
     */
    public void movOnly(int dx, int dy){
        x0 +=dx;
        y0 +=dy;
        matrix_img.postTranslate(dx,dy);
        this.setImageMatrix(matrix_img);
        invalidate();
    }
    public float hue = 0;
    /**
     * Stores hue and returns a hue rotation, with the angle clamped to ±180 and 0 giving identity.
     * For example, 90 becomes π/2 radians, so cos is 0 and sin is 1 in the coefficients below.
     */
    public ColorMatrix matrixHue(float v){
        hue = v;
        ColorMatrix cm;
        float hue_value = cleanValue(hue, 180f) / 180f * (float) Math.PI;
        if (hue_value == 0) {
            cm = new ColorMatrix();
        } else {
            cm = new ColorMatrix();
            // Hue rotation around the luminance axis

            float a00, a01, a02, a10, a11, a12, a20, a21, a22;
            float cosVal = (float) Math.cos(hue_value);
            float sinVal = (float) Math.sin(hue_value);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            // Each coefficient mixes the fixed luminance weights with the cosine and sine. At
            // angle 0 every row collapses to identity, and the alpha row and offsets stay
            // untouched.
            a00 = (1f - lumR) * cosVal + lumR + -lumR * sinVal;
            a01 = -lumG * cosVal + lumG + -lumG * sinVal;
            a02 = -lumB * cosVal + lumB + (1f - lumB) * sinVal;
            a10 = -lumR * cosVal + lumR + 0.143f * sinVal;
            a11 = (1f - lumG) * cosVal + lumG + 0.140f * sinVal;
            a12 = -lumB * cosVal + lumB + -0.283f * sinVal;
            a20 = -lumR * cosVal + lumR + -(1f - lumR) * sinVal;
            a21 = -lumG * cosVal + lumG + sinVal * lumG;
            a22 = (1f - lumB) * cosVal + lumB + sinVal * lumB;

            final float[] mat_hue = new float[]{
                    a00, a01, a02, 0f, 0f,
                    a10, a11, a12, 0f, 0f,
                    a20, a21, a22, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f};

            cm.postConcat(new ColorMatrix(mat_hue));
        }
        return  cm;
    }
    /**
     * Android's saturation matrix: 0 gives greys, 1 leaves colours unchanged and values above 1
     * strengthen them.
     */
    public ColorMatrix matrixSat(float v){
        sat = v;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(sat);
        return  cm;
    }
    /**
     * Like each matrix helper, this writes its argument back into the field. bright 20 turns a
     * channel of 100 into 120, and the default 1 adds one step.
     */
    public ColorMatrix matrixBright(float v){
        bright = v;
        ColorMatrix cm = new ColorMatrix();
        float add = bright;
        // The offset column is in 0 to 255 channel units and is added to each channel; the
        // scaling is matrixContr's, so neither is applied twice.
        cm.set(new float[] {
                1, 0, 0, 0, add,
                0, 1, 0, 0, add,
                0, 0, 1, 0,add,
                0, 0, 0, 1, 0});
        return  cm;
    }
    /**
     * contr 1.5 turns a channel of 120 into 180, and alpha keeps factor 1.
     */
    public ColorMatrix matrixContr(float v){
        contr = v;
        ColorMatrix cm = new ColorMatrix();
        // Scaling only: the brightness offset is matrixBright's.
        cm.set(new float[] {
                contr, 0, 0, 0, 0,
                0, contr, 0, 0, 0,
                0, 0, contr, 0, 0,
                0, 0, 0, 1, 0});
        return  cm;
    }

    private Bitmap alteredBitmap;

    /**
     * Draws bmp_scaled through the combined filter into a same-sized alteredBitmap, which becomes
     * the view's image, then rebuilds matrix_img. It does nothing before any bitmap is set.
     */
    public void applyEffects(){
        if (bmp_scaled == null && bmp != null) {
            bmp_scaled=bmp;
        }

        // After the fallback above, bmp_scaled is non-null whenever this passes, and the calls
        // below depend on that.
        if (bmp_scaled != null || bmp != null) {
            alteredBitmap = null;
            Bitmap.Config bc = bmp_scaled.getConfig();
            if (bc != null) {
                alteredBitmap = BitmapHelper.getInstance().createBitmap(bmp_scaled.getWidth(), bmp_scaled.getHeight(), bc);
            }
            else {
                alteredBitmap = BitmapHelper.getInstance().createBitmap(bmp_scaled.getWidth(), bmp_scaled.getHeight(), Bitmap.Config.ARGB_8888);
            }
            this.setImageBitmap(alteredBitmap);
            Canvas canvas = new Canvas(alteredBitmap);
            ColorMatrix cm = new ColorMatrix();

            // postConcat applies each matrix after those already in cm, so the order is
            // brightness, contrast, hue, saturation. Contrast therefore scales the offset too:
            // bright 20 and contr 1.5 turn 100 into 180.
            ColorMatrix c_bright = matrixBright(bright);
            cm.postConcat(c_bright);

            ColorMatrix c_contr = matrixContr(contr);
            cm.postConcat(c_contr);

            ColorMatrix c_hue = matrixHue(hue);
            cm.postConcat(c_hue);


            ColorMatrix c_sat = matrixSat(sat);
            cm.postConcat(c_sat);

            Paint newpaint = new Paint();
            newpaint.setColorFilter(new ColorMatrixColorFilter(cm));

            Matrix matrix = new Matrix();
            // Colour is baked in at bitmap scale, and all placement is left to matrix_img.
            canvas.drawBitmap(bmp_scaled, matrix, newpaint);

            matrix_img.preTranslate(-x0, -y0);
            matrix_img.preRotate(-rot);
            matrix_img.preTranslate(fliph*rscale*bmp_scaled.getWidth() / 2, flipv*sscale*bmp_scaled.getHeight() / 2);
            // From here the matrix depends only on the fields. It applies the flip-signed scale
            // and rotation about the bitmap centre, moves the centre to (x0, y0), then skews about
            // the view origin. For example, width 200, rscale 2 and x0 300 put the edges at 100
            // and 500, and fliph -1 swaps them.
            matrix_img.setScale(fliph*rscale, flipv*sscale);
            matrix_img.postTranslate(-fliph*rscale*bmp_scaled.getWidth() / 2, -flipv*sscale*bmp_scaled.getHeight() / 2);
            matrix_img.postRotate(rot);
            matrix_img.postTranslate(x0, y0);
            matrix_img.postSkew(skewh, skewv);
            this.setImageMatrix(matrix_img);
            Utils.log_d("CustomDrawable", "bmp_scaled: " + bmp_scaled.getHeight() + ", sscale: " + sscale);
            invalidate();
        }
    }
    public void skewh(Float v) {
        skewh = v;
        applyEffects();
    }
    public void skewv(Float v) {
        skewv = v;
        applyEffects();
    }
    /**
     * Changes only the view's alpha. Nothing is refiltered, and no save writes it.
     */
    public void transparency(int i) {
        alpha = i;
        this.setAlpha(i);
        invalidate();
    }
    /**
     * Multiplying by -1 toggles between 1 and -1, so two calls restore the orientation, as with
     * flipv.
     */
    public void fliph() {
        fliph*=(-1);
        applyEffects();
    }
    public void flipv(){
        flipv*=(-1);
        applyEffects();
    }

    public boolean imgClick(MotionEvent me){
        boolean swipeTouched=false;
        try {
            // The touch area reaches 18 px past each edge in bitmap coordinates, so it grows with
            // zoom. Before any load bounds is null, and that or any other exception gives false.
            bounds.set(-18, -18, img_width + 18, img_height + 18);
            // Because the box is axis-aligned, taps just past a rotated image's corners can still
            // count.
            getImageMatrix().mapRect(bounds);
            swipeTouched=bounds.contains(me.getX(), me.getY());
        }catch(Exception ex){}
        return swipeTouched;
    }


    /**
     * Writes bmp_scaled as a quality-100 JPEG stretched to the on-screen size, without colour
     * edits, flips or rotation. An 830x415 image zoomed 2x is written at 1660x830. File errors are
     * logged, not thrown.
     */
    public void save(String filename){

        File file = new File( filename);
        FileOutputStream out;

        try {
            out = new FileOutputStream(file);
            if (bounds==null) {
                bounds = new RectF();
            }
            bounds.set(0, 0, img_width, img_height);
            getImageMatrix().mapRect(bounds);
            Bitmap stretched = BitmapHelper.getInstance().createScaledBitmap(bmp_scaled,(int)(bounds.right-bounds.left),(int)(bounds.bottom-bounds.top),true);
            stretched.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (FileNotFoundException fnf) {
            Utils.log_printStackTrace(fnf);
        } catch (IOException ioe) {
            Utils.log_printStackTrace(ioe);
        }

    }

    public void save(String path, String filename){
        Utils.makeDirs(path);
        File file = new File( path, filename);

        save(file.getAbsolutePath());
    }

    /**
     * Builds the JPEG from the original file rather than the shown copy, redoing colour, flips,
     * rotation and skew at that bitmap's size, without zoom or position. It returns true only when
     * every step finished, and a null argument returns false without writing.
     */
    public boolean save(String path,String filename, String imageoriginal, boolean saveHD) {
        boolean save_status = false;
        if (imageoriginal != null && filename != null && path !=null) {
            File file = new File(path, filename);
            FileOutputStream out;
            try {
                Utils.makeDirs(path);
                out = new FileOutputStream(file);
                finalBitmap = null;
                Bitmap final_image = bmp_scaled;
                try {
                    if (saveHD) {
                        // Without saveHD, decodeFile also gets 1920 as its size argument.
                        final_image = ImageUtils.decodeFile(new File(imageoriginal));
                    } else {
                        final_image = ImageUtils.decodeFile(new File(imageoriginal), 1920);
                    }
                } catch (OutOfMemoryError e) {
                    // Nothing was decoded: final_image is still the shown bitmap, which the save
                    // goes on with, and finalBitmap was let go above.
                    System.gc();
                }
                // An original that could not be read leaves the shown bitmap to be saved, as
                // when memory ran out.
                if (final_image == null)
                    final_image = bmp_scaled;

                // finalBitmap matches final_image's size and config and is recycled right after
                // writing.
                Bitmap.Config bc = final_image.getConfig();
                if (bc != null) {
                    finalBitmap = BitmapHelper.getInstance().createBitmap(final_image.getWidth(), final_image.getHeight(), bc);
                }
                else {
                    finalBitmap = BitmapHelper.getInstance().createBitmap(final_image.getWidth(), final_image.getHeight(), Bitmap.Config.ARGB_8888);
                }
                createCanvas(finalBitmap, final_image);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                photoPath = file.toString();
                finalBitmap.recycle();
                finalBitmap=null;
                save_status = true;
            } catch (OutOfMemoryError e) {
                Utils.log_printStackTrace(e);
            } catch (FileNotFoundException fnf) {
                Utils.log_printStackTrace(fnf);
            } catch (IOException ioe) {
                Utils.log_printStackTrace(ioe);
            }
        }

        return save_status;

    }

    /**
     * Applies applyEffects' colour matrix, flips and rotates about the centre, then skews. The
     * matrix helpers get the current fields, so no stored value changes.
     */
    public void createCanvas(Bitmap bitmap, Bitmap source) {
        Canvas canvas = new Canvas(bitmap);
        ColorMatrix cm = new ColorMatrix();

        ColorMatrix c_bright = matrixBright(bright);
        cm.postConcat(c_bright);

        ColorMatrix c_contr = matrixContr(contr);
        cm.postConcat(c_contr);

        ColorMatrix c_hue = matrixHue(hue);
        cm.postConcat(c_hue);

        ColorMatrix c_sat = matrixSat(sat);
        cm.postConcat(c_sat);
        Paint newpaint = new Paint();
        newpaint.setColorFilter(new ColorMatrixColorFilter(cm));

        Matrix matrix = new Matrix();
        matrix.preTranslate(-bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        matrix.preRotate(rot);
        matrix.preTranslate(fliph*bitmap.getWidth() / 2, flipv*bitmap.getHeight() / 2);
        // The matrix restarts here, and the centre stays fixed. For example, with fliph -1 and
        // width 100, x 0 maps to 100 and x 100 maps to 0.
        matrix.setScale(fliph, flipv);
        matrix.postTranslate(-fliph*bitmap.getWidth() / 2, -flipv*bitmap.getHeight() / 2);
        matrix.postRotate(rot);
        matrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The skew is about the bitmap's top-left corner, applied after the image is back in
        // place.
        matrix.postSkew(skewh, skewv);

        // Both centerings use bitmap's size, so source is expected to match it, as save
        // provides.
        canvas.drawBitmap(source, matrix, newpaint);
    }

}
