/*
 * Shows one news article passed in as a JSON string extra. onCreate parses it, fills the title,
 * description and "date | source" line, sizes the image by orientation and loads it with
 * ImageLoader. onClick then reads the same parsed object to open the article's mobile link in a
 * browser. Any JSON error while the screen is being filled finishes the activity.
 */
package com.solrelio.deamon;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityArticleShow extends ActivityEvent implements View.OnClickListener{

	private TextView articleTitle, articleText, articleDate, viewArticleButton;
	private JSONObject newsJsonObject;
	private ImageView newsImage;
	private android.view.ViewGroup.LayoutParams newsImageParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_article_layout);

		viewArticleButton = (TextView) findViewById(R.id.news_article_button);
		viewArticleButton.setOnClickListener(this);
		
		articleTitle = (TextView) findViewById(R.id.news_tile_text);
		articleText = (TextView) findViewById(R.id.news_content_text);
		articleDate = (TextView) findViewById(R.id.news_title_date_text);
		newsImage = (ImageView) findViewById(R.id.news_photo_imageview);
		
		// The "venueName" extra becomes the action bar title.
		getSupportActionBar().setTitle(this.getIntent().getStringExtra("venueName"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		try {
			// Each getString below throws JSONException when its key is absent, and the catch then
			// closes the activity, so every listed key is required.
			newsJsonObject = new JSONObject(this.getIntent().getExtras().getString("newsJsonObject"));
			articleTitle.setText(newsJsonObject.getString("headline"));
			articleText.setText(newsJsonObject.getString("description"));
			String date = newsJsonObject.getString("published");
			// The raw "published" value goes through Singleton's doDateLogic, and the source is
			// appended, giving text of the form "<formatted date> | <source>".
			articleDate.setText(Singleton.getInstance().doDateLogic(date) + " | " + newsJsonObject.getString("source"));
			
			// Portrait uses full width and half height, landscape full width and full height; for
			// example, a 1080x1920 portrait screen gives a 1080x960 image area.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				newsImageParams = newsImage.getLayoutParams();
				newsImageParams.width = screenWidth;
				newsImageParams.height = screenHeight/2;		
			} else {
				newsImageParams = newsImage.getLayoutParams();
				newsImageParams.width = screenWidth;
				newsImageParams.height = screenHeight;
			}
			
			newsImage.setLayoutParams(newsImageParams);	
			
			// A missing, null or empty link hides the image view instead of loading it.
			String imageUrl = newsJsonObject.isNull("imageLink") ? "" : newsJsonObject.getString("imageLink");
			// The second test is the negation of the first, so exactly one branch runs.
			if(imageUrl.equalsIgnoreCase("")){
				newsImage.setVisibility(View.GONE);
				newsImage.setBackgroundResource(R.color.white);
			} else if(!imageUrl.equalsIgnoreCase("")){
				ImageLoader.getInstance().displayImage(imageUrl, newsImage);
				newsImage.setVisibility(View.VISIBLE);
			}
				
			System.out.println(newsJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the view-article button is handled here.
		if(v == viewArticleButton){
			try {
				// Without a "mobileLink" key, only the stack trace prints and no browser opens.
				String url = newsJsonObject.getString("mobileLink");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
