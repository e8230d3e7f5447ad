/*
 * Plays a short splash in which three stacked images slide up one after another, then opens
 * QrScan. onResume posts mNextStep after one second, and each step slides one image out and the
 * next in. When the incoming image's animation ends, rotate hides the old image, advances step and
 * posts the next step a second later. QrScan opens about 4 seconds in: 1 s wait, 0.5 s slide, 1 s
 * wait, 0.5 s slide, 1 s wait.
 */
package club.syrotor.syrotor;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SplashActivity extends AppCompatActivity {

    private ImageView imgSplash1;
    private ImageView imgSplash2;
    private ImageView imgSplash3;
    /**
     * Shared by mNextStep and rotate; both onResume and the final step reset it to 0, so returning
     * to the screen starts the sequence over.
     */
    private int step;
    /**
     * Built on the thread that constructs the activity, the main thread, so every posted step runs
     * there.
     */
    private final Handler mHandler = new Handler();
    private Runnable mNextStep = new Runnable() {

        public void run() {

            // step picks what runs: 0 swaps image 1 for 2, 1 swaps 2 for 3, and 2 opens QrScan.
            // rotate advances it after each in-animation.
            switch (step) {

                case 0:
                    imgSplash1.setAnimation(outAnimation());
                    imgSplash2.setAnimation(inAnimation());
                    imgSplash2.setVisibility(View.VISIBLE);
                    break;

                case 1:
                    imgSplash2.setAnimation(outAnimation());
                    imgSplash3.setAnimation(inAnimation());
                    imgSplash3.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    step=0;
                    startQrScan();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_splash);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        imgSplash1 = findViewById(R.id.imgSplash1);
        imgSplash2 = findViewById(R.id.imgSplash2);
        imgSplash3 = findViewById(R.id.imgSplash3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        step = 0;
        imgSplash1.setVisibility(View.VISIBLE);
        imgSplash2.setVisibility(View.GONE);
        imgSplash3.setVisibility(View.GONE);

        mHandler.postDelayed(mNextStep, 1000);
    }

    private Animation outAnimation() {
        // Moves the view up by its own height, from 0 to -1.0 relative, over 500 ms.
        Animation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        animate.setDuration(500);
        animate.setInterpolator(new AccelerateInterpolator());
        return animate;
    }

    private Animation inAnimation() {
        // Moves the view in from one own height below, from 1.0 to 0, over 500 ms; only this
        // animation calls rotate, so the sequence advances once the incoming image is in place.
        Animation animate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animate.setDuration(500);
        animate.setInterpolator(new AccelerateInterpolator());

        animate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rotate();
            }
        });

        return animate;
    }

    @SuppressWarnings("deprecation")
    private void rotate() {
        switch (step) {

            case 0:
                imgSplash1.setVisibility(View.GONE);
                step++;
                break;

            case 1:
                imgSplash2.setVisibility(View.GONE);
                step++;
                break;

            case 2:
                imgSplash3.setVisibility(View.GONE);
                step++;
                break;
            default:
                step++;
                break;
        }
        // After step 1 this post reaches case 2 in mNextStep, which opens QrScan without another
        // animation.
        mHandler.postDelayed(mNextStep, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending step goes; onResume starts the sequence again.
        mHandler.removeCallbacks(mNextStep);
    }

    private void startQrScan(){
        Intent  intent = new Intent(getApplicationContext(), QrScan.class);
        // Started for a result so that onActivityResult can see how QrScan ended.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A back press from QrScan gives RESULT_CANCELED, so the splash closes. Any other result
        // reopens QrScan.
        if (resultCode == RESULT_CANCELED)
            finish();
        else
            startQrScan();
    }
}
