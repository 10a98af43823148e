/*
 * Draws a one-shot burst of particles. The emitter is set up by chained setters, each of which
 * returns this, and emitOnce then places the burst at the centre of a view. emitOnce adds an
 * Overlay view over the activity's content and drives its time from 0 to timeToLive ms with a
 * linear ValueAnimator. Each frame, Overlay works out every particle's position, rotation, scale
 * and alpha from that time alone, then removes itself when the animation ends. The acceleration,
 * rotation speed, fade and modifiers are read while drawing, so changing them affects bursts that
 * are already running.
 */
package com.elvalia.particles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A one-shot burst of particles (a drawable) from the centre of a view, drawn on an overlay over
 * the activity's content. Speeds are in px per ms, accelerations in px per ms squared.
 */
public class ParticleEmitter {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    /**
     * The modifiers' scales are multiplied together. With no modifiers the scale stays 1.
     */
    private final List<ScaleEffect> modifiers = new ArrayList<>();
    private final Random random = new Random();
    /**
     * The speed ranges default to 0, so without setSpeedRange particles move only by acceleration.
     */
    private float minSpeedX, maxSpeedX, minSpeedY, maxSpeedY;
    private float accelerationX, accelerationY;
    private int minRotation, maxRotation;
    private float rotationSpeed;
    private long fadeOut;

    public ParticleEmitter(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    public ParticleEmitter setSpeedRange(float minX, float maxX, float minY, float maxY) {
        minSpeedX = minX;
        maxSpeedX = maxX;
        minSpeedY = minY;
        maxSpeedY = maxY;
        return this;
    }

    /** Acceleration along angleDegrees (0 = right, 90 = down). */
    public ParticleEmitter setAcceleration(float acceleration, int angleDegrees) {
        // For example, 0.001 at 90 degrees gives x of about 0 and y of 0.001, which pulls downward
        // because the canvas y axis grows down.
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angleDegrees)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angleDegrees)));
        return this;
    }

    public ParticleEmitter setRotationRange(int min, int max) {
        minRotation = min;
        maxRotation = max;
        return this;
    }

    public ParticleEmitter setRotationSpeed(float degreesPerSecond) {
        rotationSpeed = degreesPerSecond;
        return this;
    }

    public ParticleEmitter setFadeOut(long millis) {
        fadeOut = millis;
        return this;
    }

    public ParticleEmitter addModifier(ScaleEffect effect) {
        modifiers.add(effect);
        return this;
    }

    /** Emits up to count particles at once from the emitter's centre and animates them once. */
    public void emitOnce(View emitter, int count) {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] emitterAt = new int[2], contentAt = new int[2];
        emitter.getLocationInWindow(emitterAt);
        content.getLocationInWindow(contentAt);
        // The centre is taken relative to the content view, because the overlay is drawn in that
        // view's coordinates. For example, an emitter at (300, 500) in the window, content at (0,
        // 80) and a 100x40 emitter give (350, 440).
        float x = emitterAt[0] - contentAt[0] + emitter.getWidth() / 2f;
        float y = emitterAt[1] - contentAt[1] + emitter.getHeight() / 2f;
        // Each call makes its own overlay and animator, so bursts overlap independently. All
        // particles of one burst share one drawable.
        final Overlay overlay = new Overlay(activity, ContextCompat.getDrawable(activity, drawableRes));
        // The count is capped at maxParticles. A count of 0 or less adds no particles, but the
        // empty overlay is still added and animated.
        for (int i = 0; i < Math.min(count, maxParticles); i++)
            overlay.particles.add(new float[]{x, y, between(minSpeedX, maxSpeedX), between(minSpeedY, maxSpeedY),
                    between(minRotation, maxRotation)});
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With a linear interpolator and a range equal to the duration, the animated value is the
        // elapsed time in ms. For example, halfway through a 2000 ms life gives 1000.
        ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                overlay.time = (Float) animation.getAnimatedValue();
                overlay.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                content.removeView(overlay);
            }
        });
        animator.start();
    }

    /**
     * The result is uniform in [min, max). If min is greater than max, the range simply runs
     * backwards.
     */
    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /** Draws every particle (x, y, speed x, speed y, start rotation) at the current time. */
    private class Overlay extends View {
        final List<float[]> particles = new ArrayList<>();
        final Drawable drawable;
        float time;

        Overlay(Context context, Drawable drawable) {
            super(context);
            this.drawable = drawable;
            // A drawable with no intrinsic size falls back to 24 px.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 24;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 24;
            // The bounds are centred on the origin, so translate puts the drawable's centre at the
            // particle and rotate and scale act around that centre. Integer halving makes an odd
            // width of 25 draw 24 wide.
            drawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = 1;
            for (ScaleEffect modifier : modifiers) scale *= modifier.scaleAt((long) time);
            // Alpha falls linearly from 1 to 0 over the last fadeOut ms. For example, with
            // timeToLive 2000, fadeOut 500 and time 1800, alpha is 200/500 = 0.4, which gives 102.
            float alpha = fadeOut > 0 && time > timeToLive - fadeOut ? (timeToLive - time) / fadeOut : 1;
            drawable.setAlpha((int) (255 * Math.max(0, alpha)));
            for (float[] p : particles) {
                // save and restore keep one particle's transform from adding to the next one's.
                canvas.save();
                // Position is start + v*t + a*t²/2. For example, v 0.2 and a 0.001 at t 1000 move
                // 200 + 500 = 700 px.
                canvas.translate(p[0] + p[2] * time + accelerationX * time * time / 2, p[1] + p[3] * time + accelerationY * time * time / 2);
                // rotationSpeed is per second while time is in ms, hence the /1000. For example,
                // 90 at t 2000 adds 180 degrees.
                canvas.rotate(p[4] + rotationSpeed * time / 1000);
                canvas.scale(scale, scale);
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
