/*
 * Runs a three-page onboarding pager with left and right arrows, a circle indicator and a skip
 * button that becomes a done button on the last page. onPageSelected toggles those controls per
 * page, and onCreate sets the page-0 state itself. Pressing skip or done records that the
 * introduction should not be shown again and finishes; this is the only place the code finishes
 * the activity, and the back key is ignored. The cloud animation plays in onResume, pauses in
 * onStop, and is released and cleared in onDestroy.
 */
package me.everything.mole.ui.activities.introduction;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import me.everything.mole.R;
import me.everything.mole.ui.activities.BaseMoleActivity;

import unnamed.CloudAnimation;
import unnamed.CloudAnimator;
import unnamed.PreferencesManager;

public class IntroductionActivity extends BaseMoleActivity {
	
	private static final String TAG = IntroductionActivity.class.getSimpleName();
	
	private IntroductionPagerAdapter pagerAdapter;
	
	private View cloudsLeft;
	private View cloudsRight;
	/**
	 * Set to null in onDestroy after release, which is why each lifecycle method checks it for
	 * null.
	 */
	private CloudAnimation cloudsAnimator;
	
	private View arrowLeft;
	
	private View arrowRight;
	
	private Button skipButton;
	
	private ViewPager pager;
	
	private CirclePageIndicator indicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set the layout:
		setContentView(R.layout.introduction_layout);
		
		// Find the right arrow:
		arrowRight = findViewById(R.id.imgArrowRight);
		arrowRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				
				// ViewPager clamps the index to its page range, so on the last page this leaves
				// the page unchanged; the arrow is hidden there anyway.
				int nextPos = pager.getCurrentItem() + 1;
				
				pager.setCurrentItem(nextPos);
			}
		});
		
		// Find the left arrow: 
		arrowLeft = findViewById(R.id.imgArrowLeft);
		arrowLeft.setVisibility(View.GONE);
		arrowLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Likewise clamped at page 0, where this arrow is hidden.
				int prevPos = pager.getCurrentItem() - 1;
				
				pager.setCurrentItem(prevPos);
				
			}
		});
		
		// Find the clouds views: 
		cloudsLeft = findViewById(R.id.clouds_left);
		cloudsRight = findViewById(R.id.clouds_right);		
		
		// Init the clouds animation: 
		cloudsAnimator = CloudAnimator.create(cloudsLeft, cloudsRight);
		
		skipButton = (Button) findViewById(R.id.btnSkip);
		// Starts at normal weight; selecting page 2 switches it to bold with the done label.
		skipButton.setTypeface(null, Typeface.NORMAL);
		skipButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				skipIntroduction();
				
			}
		});
		// Hidden together with the left arrow to match page 0, the page the pager opens on.
		skipButton.setVisibility(View.GONE);
		
		// Find the pager:
		pager = (ViewPager) findViewById(R.id.pager);
		
		// Create the introduction pager adapter instance: 
		pagerAdapter = new IntroductionPagerAdapter(IntroductionActivity.this);
		
		// Set the adapter: 
		pager.setAdapter(pagerAdapter);
		
		// Find the pager indicator: 
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setVisibility(View.VISIBLE);
		indicator.setViewPager(pager);
		
		// Set a listener of pager change: 
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {

				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
	
				
			}
			
			@Override
			public void onPageSelected(int position) {

				// The cases must cover the same three positions that the adapter's getCount
				// allows; any other position leaves the controls as they were.
				switch (position) {
				case 0:
						arrowLeft.setVisibility(View.GONE);
						arrowRight.setVisibility(View.VISIBLE);
						indicator.setVisibility(View.VISIBLE);
						skipButton.setVisibility(View.GONE);
					
					break;
				case 1:
						arrowLeft.setVisibility(View.VISIBLE);
						arrowRight.setVisibility(View.VISIBLE);
						indicator.setVisibility(View.VISIBLE);
						skipButton.setVisibility(View.GONE);
					break;
					
				case 2: 
						arrowLeft.setVisibility(View.VISIBLE);
						arrowRight.setVisibility(View.GONE);
						indicator.setVisibility(View.GONE);
						skipButton.setVisibility(View.VISIBLE);
						// These style changes are never undone. If the user goes back from page 2
						// the button is hidden, but it keeps the done styling when it reappears.
						skipButton.setTypeface(null, Typeface.BOLD);
						skipButton.setText(getString(R.string.intro_done));
						skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);
					break;
				default:
					break;
				}

				
			}
		});
		
		
		
	}
	
	/**
	 * The empty override swallows the back key, so the introduction can only be left through skip
	 * or done.
	 */
	@Override
	public void onBackPressed() {

		// Disable Back button
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		if(cloudsAnimator != null){
			cloudsAnimator.play();
		}
	}
	
	@Override
	protected void onStop() {

		super.onStop();
		
		if(cloudsAnimator != null){
			cloudsAnimator.pause();
		}
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		if(cloudsAnimator != null){
			cloudsAnimator.release();
			cloudsAnimator = null;
		}
	}
	
	
	/**
	 * Clearing the show-intro preference before finishing makes both skip and done persist the
	 * choice.
	 */
	private void skipIntroduction(){
		
		// Set show Introduction to FALSE
		PreferencesManager.getInstance(getApplicationContext()).setShowIntro(false);
		
		// Finish the activity: 
		finish();
	}
	
	/**
	 * Builds each page on demand from one layout, filling in the title, subtitle and background by
	 * position. The page view itself serves as the key object the pager passes back.
	 */
	static final class IntroductionPagerAdapter extends PagerAdapter{

		private LayoutInflater inflater;		
		
		IntroductionPagerAdapter(Context context) {
			
			this.inflater = LayoutInflater.from(context);
			
			
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Inflated without a parent and added by hand. The root of introduction_page must be a
			// LinearLayout, because destroyItem casts to it.
			ViewGroup introductionPage = (ViewGroup) inflater.inflate(R.layout.introduction_page, null);
			ImageView imageBackground = (ImageView) introductionPage.findViewById (R.id.imgBackground);
			TextView txtIntroTitle = (TextView) introductionPage.findViewById(R.id.txtIntroTitle);
			TextView txtIntroSubTitle = (TextView) introductionPage.findViewById(R.id.txtIntroSubTitle);
			
			// A position outside 0 to 2 would add the page with whatever the layout holds;
			// getCount keeps the pager from asking for one.
			switch (position) {
			case 0:
				txtIntroTitle.setText(R.string.intro_1_title);
				txtIntroSubTitle.setText(R.string.intro_1_subtitle);
				imageBackground.setBackgroundResource(R.drawable.boarding1);
				break;
			case 1:
				txtIntroTitle.setText(R.string.intro_2_title);
				txtIntroSubTitle.setText(R.string.intro_2_subtitle);
				imageBackground.setBackgroundResource(R.drawable.boarding2);
				break;
			case 2:
				txtIntroTitle.setText(R.string.intro_3_title);
				txtIntroSubTitle.setText(R.string.intro_3_subtitle);
				imageBackground.setBackgroundResource(R.drawable.boarding3);
				break;

			}

			// The adapter has to add the view itself, because it was inflated without a parent.
			container.addView(introductionPage);
			
			return introductionPage;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((LinearLayout) object);
		}

		@Override
		public int getCount() {

			// Fixed page count shared with the switches here and in onPageSelected; adding a page
			// means extending all three.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return view == object;
		}
		
		
		
	}
	
}
