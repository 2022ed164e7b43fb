package com.elvalix.port.ctr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** O kit visual do app: fontes, imagens, pílulas, chips e o diálogo, iguais em todas as telas. */
final class CtrUi {
    static final Typeface TITLE = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface BODY = Typeface.create("sans-serif", Typeface.NORMAL);

    /** Tons das pílulas: {topo, base, borda}. */
    private static final Map<String, int[]> TONES = new HashMap<>();
    static {
        TONES.put("gold", new int[]{0xFFFFD23A, 0xFFE08A00, 0xFF8A4A00});
        TONES.put("blue", new int[]{0xFF2A6FD8, 0xFF123A8A, 0xFF061433});
        TONES.put("dark", new int[]{0xFF34405A, 0xFF141B2A, 0xFF05080F});
        TONES.put("red", new int[]{0xFFE8443A, 0xFF9A1A14, 0xFF4A0806});
    }

    private static final Map<String, Bitmap> BITMAPS = new HashMap<>();

    private CtrUi() {}

    static float dp(Context c, float v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    /** A imagem assets/NOME.png, lida uma vez só (o onDraw pede a cada quadro). */
    static synchronized Bitmap bitmap(Context c, String name) {
        Bitmap b = BITMAPS.get(name);
        if (b != null) return b;
        try (InputStream in = c.getAssets().open(name + ".png")) {
            b = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            throw new IllegalStateException("imagem " + name + ".png: " + e, e);
        }
        BITMAPS.put(name, b);
        return b;
    }

    /** Texto com contorno escuro, legível sobre o jogo. */
    static void outlined(Canvas canvas, String text, float x, float y, Paint p, float stroke) {
        Shader shader = p.getShader();
        int color = p.getColor();
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(stroke);
        p.setColor((color & 0xFF000000) | 0x061433);
        canvas.drawText(text, x, y, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setShader(shader);
        canvas.drawText(text, x, y, p);
    }

    /**
     * Cartão modal sobre root. Sem cancelLabel há um botão só; cada botão fecha o cartão e depois
     * roda o seu Runnable, quando houver.
     */
    static View dialog(FrameLayout root, String title, String body, String okLabel, String okTone,
                       Runnable ok, String cancelLabel, Runnable cancel) {
        Context c = root.getContext();
        FrameLayout scrim = new FrameLayout(c);
        scrim.setBackgroundColor(0xCC000000);
        scrim.setClickable(true);
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        int m = (int) dp(c, 20);
        card.setPadding(m, m, m, m);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(c, 24));
        bg.setColors(new int[]{0xF0163A78, 0xF0061433});
        bg.setStroke((int) dp(c, 3), 0xFFFFC21F);
        card.setBackground(bg);
        card.addView(new Heading(c, title, 24));
        TextView text = new TextView(c);
        text.setTypeface(BODY);
        text.setTextSize(14);
        text.setTextColor(0xFFDFEAFF);
        text.setText(body);
        text.setPadding(0, m / 2, 0, m / 2);
        card.addView(text);
        LinearLayout buttons = new LinearLayout(c);
        PillButton yes = new PillButton(c, okTone, null, okLabel);
        yes.setOnClickListener(v -> close(root, scrim, ok));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) dp(c, 50), 1);
        lp.setMargins(0, 0, m / 2, 0);
        buttons.addView(yes, lp);
        if (cancelLabel != null) {
            PillButton no = new PillButton(c, "dark", null, cancelLabel);
            no.setOnClickListener(v -> close(root, scrim, cancel));
            buttons.addView(no, new LinearLayout.LayoutParams(0, (int) dp(c, 50), 1));
        }
        card.addView(buttons);
        scrim.addView(card, new FrameLayout.LayoutParams((int) dp(c, 480),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        yes.requestFocus();
        return scrim;
    }

    private static void close(FrameLayout root, View dialog, Runnable then) {
        root.removeView(dialog);
        if (then != null) then.run();
    }

    /** Título em amarelo com sombra. */
    static class Heading extends TextView {
        Heading(Context c, String text, float size) {
            super(c);
            setText(text);
            setTypeface(TITLE);
            setTextSize(size);
            setTextColor(0xFFFFE27A);
            setShadowLayer(dp(c, 2), 0, dp(c, 1.5f), 0xFF000000);
        }
    }

    /** Texto com brilho: degradê do branco ao dourado. */
    static final class ShineText extends Heading {
        ShineText(Context c, String text, float size) {
            super(c, text, size);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            getPaint().setShader(new LinearGradient(0, 0, 0, h, 0xFFFFFFFF, 0xFFFFC21F,
                    Shader.TileMode.CLAMP));
        }
    }

    /** Pílula do menu: ícone e rótulo, focável pelo D-pad e pelo controle; a borda acende no foco. */
    static final class PillButton extends TextView {
        private final GradientDrawable bg = new GradientDrawable();
        private final int rim;

        PillButton(Context c, String tone, String icon, String label) {
            super(c);
            int[] t = TONES.get(tone);
            rim = t[2];
            bg.setColors(new int[]{t[0], t[1]});
            bg.setCornerRadius(dp(c, 40));
            setBackground(bg);
            setText(label);
            setTypeface(TITLE);
            setTextSize(17);
            setTextColor(tone.equals("gold") ? 0xFF061433 : 0xFFFFFFFF);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            int pad = (int) dp(c, 14);
            setPadding(pad, 0, pad, 0);
            setCompoundDrawablePadding(pad);
            if (icon != null) {
                BitmapDrawable d = new BitmapDrawable(c.getResources(), bitmap(c, icon));
                int s = (int) dp(c, 28);
                d.setBounds(0, 0, s, s);
                setCompoundDrawables(d, null, null, null);
            }
            setFocusable(true);
            setClickable(true);
            drawableStateChanged();
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            bg.setStroke((int) dp(getContext(), 3), isFocused() || isPressed() ? 0xFFFFFFFF : rim);
        }
    }

    /** Botão redondo com um ícone só. */
    static final class IconButton extends ImageView {
        IconButton(Context c, String icon) {
            super(c);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(0xCC0A1838);
            bg.setStroke((int) dp(c, 2.5f), 0xFFFFC21F);
            setBackground(bg);
            int pad = (int) dp(c, 10);
            setPadding(pad, pad, pad, pad);
            setScaleType(ScaleType.FIT_CENTER);
            setClickable(true);
            setIcon(icon);
        }

        void setIcon(String icon) {
            setImageBitmap(bitmap(getContext(), icon));
        }
    }

    /** Cartão do canal: convida a se inscrever; quem o usa decide o que o toque abre. */
    static final class ChannelCard extends TextView {
        ChannelCard(Context c) {
            super(c);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(c, 16));
            bg.setColors(new int[]{0xF0C8201A, 0xF07A0E0A});
            bg.setStroke((int) dp(c, 2.5f), 0xFFFFFFFF);
            setBackground(bg);
            setText("INSCREVA-SE NO CANAL\n"
                    + Uri.parse(MainActivity.CHANNEL_SUBSCRIBE).getLastPathSegment());
            setTypeface(TITLE);
            setTextSize(14);
            setTextColor(0xFFFFFFFF);
            setGravity(Gravity.CENTER);
            setFocusable(true);
            setClickable(true);
        }
    }

    /** Opção de uma linha das configurações; selected pinta o chip de dourado. */
    static final class Chip extends TextView {
        public boolean selected;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Chip(Context c, String label) {
            super(c);
            setText(label);
            setTypeface(TITLE);
            setTextSize(13);
            setGravity(Gravity.CENTER);
            setFocusable(true);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = getHeight() / 2f, edge = dp(getContext(), 2);
            box.set(edge, edge, getWidth() - edge, getHeight() - edge);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(selected ? 0xFFFFC21F : 0xFF163A78);
            canvas.drawRoundRect(box, r, r, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(edge);
            fill.setColor(isFocused() || isPressed() ? 0xFFFFFFFF : 0xFF0A1838);
            canvas.drawRoundRect(box, r, r, fill);
            setTextColor(selected ? 0xFF061433 : 0xFFEEF4FF);
            super.onDraw(canvas);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }
    }

    /** Uma linha de chips com um só selecionado; o toque seleciona e avisa o listener. */
    static final class ChipGroup extends LinearLayout {
        interface Listener { void chosen(int index); }

        private final Chip[] chips;

        ChipGroup(Context c, String[] labels, int selected, Listener listener) {
            super(c);
            chips = new Chip[labels.length];
            for (int i = 0; i < labels.length; i++) {
                final int index = i;
                chips[i] = new Chip(c, labels[i]);
                chips[i].setOnClickListener(v -> {
                    select(index);
                    listener.chosen(index);
                });
                LayoutParams lp = new LayoutParams(0, (int) dp(c, 40), 1);
                lp.setMargins((int) dp(c, 3), (int) dp(c, 4), (int) dp(c, 3), 0);
                addView(chips[i], lp);
            }
            select(selected);
        }

        void select(int index) {
            for (int i = 0; i < chips.length; i++) {
                chips[i].selected = i == index;
                chips[i].invalidate();
            }
        }
    }
}
