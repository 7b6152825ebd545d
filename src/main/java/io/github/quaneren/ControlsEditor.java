/*
 * Lets the user drag and hide the on-screen touch controls over a landscape preview, then writes
 * the layout back to config.txt. onCreate starts from the built-in defaults, applies any saved
 * NX_TOUCH_LAYOUT and NX_TOUCH_HIDDEN values, and builds the EditorView under a centered menu and
 * Save bar. EditorView reads and changes the activity's pos, hidden and hideMode fields directly
 * while drawing and handling touches. Save turns both arrays back into strings and writes them
 * into the config map. Positions are fractions of the view's width and height, and each radius is
 * a fraction of its height.
 */
package io.github.quaneren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class ControlsEditor extends Activity {
    /**
     * NAMES, LABELS, DEFAULTS, GROUP and EditorView's drawable ids are parallel arrays of 17
     * entries sharing one index, and index 16 is the stick.
     */
    static final String[] NAMES = {"A","B","X","Y","L","ZL","R","ZR","MINUS","PLUS",
            "UP","DOWN","LEFT","RIGHT","L3","R3","STICK"};
    static final String[] LABELS = {"A","B","X","Y","L","ZL","R","ZR","−","+",
            "▲","▼","◀","▶","L3","R3",""};
    static final int STICK = 16;
    /**
     * Each entry is {x, y, radius}; r() multiplies the radius by the view height, so A's 0.057 on
     * a 1080 px tall view is about 61.6 px before sizeScale.
     */
    static final float[][] DEFAULTS = {
            {0.76f,0.790f,0.057f},{0.71f,0.900f,0.057f},{0.71f,0.680f,0.057f},{0.66f,0.790f,0.057f},
            {0.07f,0.220f,0.048f},{0.07f,0.090f,0.048f},{0.93f,0.220f,0.048f},{0.93f,0.090f,0.048f},
            {0.46f,0.950f,0.031f},{0.54f,0.950f,0.031f},{0.26f,0.715f,0.038f},{0.26f,0.865f,0.038f},
            {0.226f,0.790f,0.038f},{0.294f,0.790f,0.038f},{0.055f,0.450f,0.035f},{0.860f,0.900f,0.035f},
            {0.100f,0.670f,0.135f}};
    // 0:A/B/X/Y 1:L 2:ZL 3:R 4:ZR 5:- 6:+ 7:D-pad 8:L3 9:R3 10:Stick
    static final int[] GROUP = {0,0,0,0,1,2,3,4,5,6,7,7,7,7,8,9,10};

    /**
     * Entries stay null until reset() fills them, so onCreate must call reset before anything
     * reads pos.
     */
    float[][] pos = new float[NAMES.length][];
    boolean[] hidden = new boolean[NAMES.length];
    boolean hideMode = false;
    Button menuBtn;
    float sizeScale = 1f;  // scale from the touch_size preference
    EditorView view;

    SharedPreferences prefs() { return getSharedPreferences(GameEnv.PREFS, MODE_PRIVATE); }
    boolean mirrored() { return "1".equals(prefs().getString("touch_mirror", "0")); }
    /**
     * Any unknown stored value falls back to "fit", so gameArea only ever sees the three handled
     * modes.
     */
    String displayMode() { String m = prefs().getString("display_mode", "fit");
        if (!m.equals("fit") && !m.equals("stretch") && !m.equals("original")) m = "fit";
        return m; }
    File configFile() { return new File(Launcher.dataDir(), "config.txt"); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Map<String, String> cfg = Launcher.readConfig(configFile());
        // The percentage is clamped to 50..160, so "200" gives 1.6; a non-numeric value leaves the
        // scale at 1.
        try { int sp = Integer.parseInt(prefs().getString("touch_size", "100"));
            sp = Math.max(50, Math.min(160, sp)); sizeScale = sp / 100f; } catch (Exception ignored) {}
        // Reset runs before parse, so buttons missing from the saved layout keep their defaults;
        // mirroring moves the stick from x 0.1 to 0.9.
        reset(mirrored());
        parse(cfg.get("NX_TOUCH_LAYOUT"));
        parseHidden(cfg.get("NX_TOUCH_HIDDEN"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(20, 4, 6));
        view = new EditorView(this);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, dp(12), 0, 0);
        menuBtn = button("⋯", Color.rgb(70, 70, 70));
        Button save = button("Save", Color.rgb(230, 0, 18));
        menuBtn.setOnClickListener(v -> {
            PopupMenu pm = new PopupMenu(ControlsEditor.this, menuBtn);
            pm.getMenu().add("Reset"); pm.getMenu().add("Cancel"); pm.getMenu().add("Help");
            MenuItem hm = pm.getMenu().add("Hide buttons");
            hm.setCheckable(true); hm.setChecked(hideMode);
            pm.setOnMenuItemClickListener(it -> {
                String t = String.valueOf(it.getTitle());
                // Items are matched by their title text, so these strings must stay the same as
                // the add() calls above; Reset also unhides every button and leaves hide mode.
                if (t.equals("Reset")) { reset(mirrored()); Arrays.fill(hidden, false); setHideMode(false); view.invalidate(); }
                else if (t.equals("Cancel")) finish();
                else if (t.equals("Help")) new AlertDialog.Builder(ControlsEditor.this)
                        .setTitle("Help")
                        .setMessage("Drag buttons to the position you want.\nA B X Y move together, the D-pad moves together. Red: overlapping.\nDouble-tap a button to hide/show it.\n\nHide mode (menu ⋯ → Hide buttons): tap a button to hide/show it.")
                        .setPositiveButton("OK", null).show();
                else if (t.equals("Hide buttons")) setHideMode(!hideMode);
                return true;
            });
            pm.show();
        });
        save.setOnClickListener(v -> {
            // The config is read again so other keys survive, and only the two touch keys are
            // replaced; the activity closes only when the write succeeds.
            Map<String, String> m = Launcher.readConfig(configFile());
            m.put("NX_TOUCH_LAYOUT", serialize());
            m.put("NX_TOUCH_HIDDEN", serializeHidden());
            if (Launcher.writeConfig(configFile(), m)) { Toast.makeText(this, "Button positions saved", Toast.LENGTH_SHORT).show(); finish(); }
            else Toast.makeText(this, "Failed to write config.txt", Toast.LENGTH_LONG).show();
        });
        for (Button x : new Button[]{menuBtn, save}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(6); lp.rightMargin = dp(6); buttonRow.addView(x, lp); }
        bar.addView(buttonRow);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        hideSystemBars();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again whenever focus returns, such as after the popup or
        // help dialog closes.
        if (hasFocus) hideSystemBars(); }

    void hideSystemBars() { getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }

    void setHideMode(boolean enable) {
        hideMode = enable;
        // A red menu button shows that taps will hide buttons instead of dragging them.
        if (menuBtn != null) menuBtn.setBackgroundColor(enable ? Color.rgb(230, 0, 18) : Color.rgb(70, 70, 70));
        if (view != null) view.invalidate();
    }

    Button button(String t, int c) { Button b = new Button(this); b.setText(t); b.setAllCaps(false);
        b.setTextColor(Color.WHITE); b.setBackgroundColor(c); b.setMinWidth(dp(120)); return b; }

    void reset(boolean mirror) {
        for (int i = 0; i < NAMES.length; i++) pos[i] = DEFAULTS[i].clone();
        if (mirror) pos[STICK][0] = 1f - pos[STICK][0];
    }

    /**
     * Expects "NAME:x,y,r" entries joined by ';'. Entries with no colon, without three values,
     * with an unknown name or with a bad number are skipped and keep their current position, and a
     * repeated name takes its last value.
     */
    void parse(String s) {
        if (s == null) return;
        for (String part : s.split(";")) {
            int c = part.indexOf(':');
            if (c < 0) continue;
            String[] p = part.substring(c + 1).split(",");
            for (int i = 0; i < NAMES.length; i++) if (p.length == 3 && NAMES[i].equals(part.substring(0, c)))
                try { pos[i] = new float[]{Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])}; }
                catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Unknown names are ignored, and this only sets flags, so buttons that are already hidden stay
     * hidden.
     */
    void parseHidden(String s) {
        if (s == null) return;
        for (String n : s.split(",")) for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(n.trim())) hidden[i] = true;
    }
    /**
     * Names come out in NAMES order, e.g. "L3,R3", and the result is empty when nothing is hidden.
     */
    String serializeHidden() { StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) if (hidden[i]) { if (sb.length() > 0) sb.append(','); sb.append(NAMES[i]); }
        return sb.toString(); }

    /**
     * Every button is written, e.g. "A:0.7600,0.7900,0.0570". Locale.US keeps '.' as the decimal
     * mark so Float.parseFloat can read it back on any device locale.
     */
    String serialize() { StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) { if (sb.length() > 0) sb.append(';');
            sb.append(String.format(Locale.US, "%s:%.4f,%.4f,%.4f", NAMES[i], pos[i][0], pos[i][1], pos[i][2])); }
        return sb.toString(); }

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    final class EditorView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Bitmap[] bm = new Bitmap[NAMES.length];
        /**
         * group is the GROUP id being dragged or -1; downButton and lastTap drive double-tap
         * detection, and moved becomes true once the finger travels more than 8 dp.
         */
        int group = -1; int downButton = -1; int lastTap = -1; long lastTapTime = 0;
        float lastX, lastY, downX, downY; boolean moved = false;
        EditorView(Context c) { super(c); p.setTypeface(Typeface.DEFAULT_BOLD);
            // Bitmaps are decoded at their own pixel size; onDraw scales them into each button's
            // square anyway.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inScaled = false;
            int[] ids = {R.drawable.btn_a, R.drawable.btn_b, R.drawable.btn_x, R.drawable.btn_y,
                    R.drawable.btn_l, R.drawable.btn_zl, R.drawable.btn_r, R.drawable.btn_zr,
                    R.drawable.btn_minus, R.drawable.btn_plus, R.drawable.btn_up, R.drawable.btn_down,
                    R.drawable.btn_left, R.drawable.btn_right, R.drawable.btn_l3, R.drawable.btn_r3,
                    R.drawable.btn_stick_outer};
            for (int i = 0; i < NAMES.length; i++)
                bm[i] = BitmapFactory.decodeResource(getResources(), ids[i], o); }

        /**
         * The stick ignores the size preference, so with a scale of 1.2 on a 1000 px view ZL is
         * 0.048 × 1.2 × 1000 = 57.6 px while the stick stays 135 px.
         */
        float r(int i) { return pos[i][2] * (i == STICK ? 1f : sizeScale) * getHeight(); }
        /**
         * Overlap is checked in pixels against the sum of both radii, and only against visible
         * buttons in other groups, so the A/B/X/Y cluster and the D-pad never flag themselves.
         */
        boolean touches(int i) {
            if (hidden[i]) return false;
            int w = getWidth(), h = getHeight();
            for (int j = 0; j < NAMES.length; j++) {
                if (hidden[j] || GROUP[j] == GROUP[i]) continue;
                if (Math.hypot((pos[i][0] - pos[j][0]) * w, (pos[i][1] - pos[j][1]) * h)
                        < r(i) + r(j)) return true;
            }
            return false;
        }

        /**
         * Returns {left, top, right, bottom} of the game image. For "original" it is at most 1280
         * px wide and 720 px tall at the bottom left; for "fit" it is the largest 16:9 box
         * centered in the view.
         */
        float[] gameArea() {
            int w = getWidth(), h = getHeight();
            String m = displayMode();
            if (m.equals("stretch")) return new float[]{0, 0, w, h};
            if (m.equals("original")) { float gw = Math.min(w, 1280f); return new float[]{0, h - 720f, gw, h}; }
            float a = (float) w / h, ga = 16f / 9f;
            // A ratio of 1 or more means the view is no wider than 16:9, so the box spans the full
            // width with bars above and below.
            if (ga / a >= 1f) { float gh = h * a / ga; return new float[]{0, (h - gh) / 2f, w, (h + gh) / 2f}; }
            // On a 2400×1080 view gw = 1080 × 16/9 = 1920, giving the box 240..2160 with bars at
            // the sides.
            float gw = w * ga / a; return new float[]{(w - gw) / 2f, 0, (w + gw) / 2f, h};
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float[] area = gameArea();
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(Color.argb(90, 255, 255, 255));
            c.drawRect(area[0], area[1], area[2], area[3], p);
            for (int i = 0; i < NAMES.length; i++) {
                float x = pos[i][0] * w, y = pos[i][1] * h, rad = r(i);
                // Overlap is checked again for every button on every frame, so the warning follows
                // each drag step.
                boolean bad = touches(i), grp = GROUP[i] == group, isHidden = hidden[i];
                Bitmap bmp = bm[i];
                if (bmp != null) {
                    // Hidden buttons stay faintly visible so they can still be found and tapped to
                    // show them again.
                    p.setAlpha(isHidden ? 40 : 255);
                    c.drawBitmap(bmp, null, new RectF(x - rad, y - rad, x + rad, y + rad), p);
                    p.setAlpha(255);
                    if (grp) { p.setStyle(Paint.Style.FILL); p.setColor(Color.argb(60, 255, 255, 255));
                        c.drawCircle(x, y, rad, p); }
                } else {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(isHidden ? Color.argb(30, 255, 255, 255) : bad ? Color.argb(150, 230, 0, 18)
                            : Color.argb(grp ? 140 : 80, 255, 255, 255));
                    c.drawCircle(x, y, rad, p);
                    p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); p.setTextAlign(Paint.Align.CENTER);
                    String label = (i == STICK) ? "Stick" : LABELS[i]; p.setTextSize(rad * ((i == STICK) ? 0.35f : 0.8f));
                    // Subtracting half of ascent plus descent centers the glyphs vertically on y.
                    c.drawText(label, x, y - (p.ascent() + p.descent()) / 2f, p);
                }
                // Hidden or overlapping buttons get a red ring in both drawing paths, so the
                // warning also shows over bitmaps.
                if (isHidden || bad) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(Color.rgb(255, 60, 60));
                    c.drawCircle(x, y, rad, p);
                } else if (bmp == null) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(Color.argb(220, 255, 255, 255));
                    c.drawCircle(x, y, rad, p);
                }
                if (isHidden) { p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(255, 60, 60));
                    p.setTextAlign(Paint.Align.CENTER); p.setTextSize(rad * 0.5f);
                    c.drawText("✕", x, y + rad * 0.6f - (p.ascent() + p.descent()) / 2f, p); }
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth(), h = getHeight();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    group = -1;
                    // The nearest button within 1.3 radii wins, measured in radii; with a 50 px
                    // radius a touch 60 px away gives 1.2 and counts. Hidden buttons are included
                    // so they can be shown again.
                    int hit = -1; float best = 1e9f;
                    for (int i = 0; i < NAMES.length; i++) { float d = (float) Math.hypot(
                                e.getX() - pos[i][0] * w, e.getY() - pos[i][1] * h) / r(i);
                        if (d < 1.3f && d < best) { best = d; hit = i; } }
                    if (hideMode) {   // hide mode: a tap toggles the button under the finger
                        if (hit >= 0) { hidden[hit] = !hidden[hit]; invalidate(); }
                        return true;
                    }
                    long now = e.getEventTime();
                    // A second press on the same button within 350 ms of the previous release
                    // toggles it; clearing lastTap stops a third tap from toggling it again.
                    if (hit >= 0 && hit == lastTap && now - lastTapTime < 350) {
                        hidden[hit] = !hidden[hit];   // double-tap toggles hide/show
                        // Clearing downButton keeps the coming release from recording this press
                        // as the first tap of a new double-tap.
                        lastTap = -1; downButton = -1; invalidate(); return true;
                    }
                    if (hit >= 0) group = GROUP[hit];
                    downButton = hit; moved = false; downX = e.getX(); downY = e.getY();
                    lastX = e.getX(); lastY = e.getY(); invalidate(); return true; }
                case MotionEvent.ACTION_MOVE: {
                    // Nothing moves in hide mode or when the press missed every button.
                    if (hideMode || group < 0) return true;
                    if (Math.hypot(e.getX() - downX, e.getY() - downY) > dp(8)) moved = true;
                    // The step since the last event is converted to fractions of the view size.
                    float dx = (e.getX() - lastX) / w, dy = (e.getY() - lastY) / h;
                    for (int i = 0; i < NAMES.length; i++) if (GROUP[i] == group) {
                            float rx = r(i) / w, ry = r(i) / h;
                            // Each group member narrows the shared step in turn, so the whole
                            // group stops when any member reaches an edge; with rx 0.05 at x 0.06,
                            // a step of -0.03 becomes -0.01.
                            dx = Math.max(rx - pos[i][0], Math.min(1f - rx - pos[i][0], dx));
                            dy = Math.max(ry - pos[i][1], Math.min(1f - ry - pos[i][1], dy)); }
                    // The same clamped step is applied to every member, so the group keeps its
                    // shape.
                    for (int i = 0; i < NAMES.length; i++) if (GROUP[i] == group) { pos[i][0] += dx; pos[i][1] += dy; }
                    // The finger position is stored even when the step was clamped, so after
                    // hitting an edge the button no longer sits under the finger.
                    lastX = e.getX(); lastY = e.getY(); invalidate(); return true; }
                default: {
                    // A tap without dragging is remembered for double-tap detection.
                    if (!hideMode && !moved && downButton >= 0) {
                        // Release, cancel and any other action land here, so a tap is remembered
                        // only when the press hit a button and never moved past 8 dp.
                        lastTap = downButton; lastTapTime = e.getEventTime();
                    }
                    // Clearing the group ends the drag and removes its highlight on the next draw.
                    group = -1; invalidate(); return true; }
            }
        }
    }
}
