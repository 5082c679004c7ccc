/*
 * Runs a full-screen bubble-popping game on Android. A Timer thread advances bubbles kept in
 * parallel per-slot arrays, and the inner Panel view draws them and turns taps into pops, points
 * and mode changes. Each tick moves active bubbles up, takes a life for each one that leaves the
 * top, spawns a bubble on every eleventh tick and then asks the view to redraw. The mode field
 * decides what onDraw paints and how onTouchEvent reacts, and onDraw itself detects game over and
 * level completion. The high score is kept in the private file settings.dat, which is read at
 * start and rewritten when a game ends with a better score.
 */
package belratra.app.bubbles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds all game state as plain fields. The timer task changes them from the Timer thread, and the
 * Panel reads and changes them from the UI thread.
 */
public class myactivity extends Activity {

	Panel pn;
	LinearLayout mainPanel; 
	AdView av;
	/**
	 * A java.util.Timer runs all its tasks on one thread, so two BubbleTask ticks never overlap.
	 */
	Timer timer = new Timer();

	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

			// full-screen - no title bar
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    // requestWindowFeature has to run before setContentView further down, which the
		    // platform requires. The flag hides the status bar so the panel gets the whole screen.
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		    // score is still 0 here, so in practice this only loads the stored high score into hs
		    // for the HUD. A missing file reads as 0.
		    manage_hs(this);

		    // Only slots 0 to 100 of the 1000-entry bubble arrays are ever touched. Every loop and
		    // slot search in this class stops at index 100.
		    for (int i=0;i<101;i++){
		    	bubbles_state[i]=0;
		    }
		    // one starting bubble
		    bubbles_state[2]=1;
		    // The seed bubble in slot 2 starts at (200,300) and rises one pixel per tick. Its
		    // colour stays at the array default 0. Its hit-test copy stays at 0 until the first
		    // tick refreshes it.
		    bubbles_x[2]=200;
		    bubbles_y[2]=300;
		    bubbles_yv[2]=-1;

		    // timer task ================================================================
		    class BubbleTask extends TimerTask {
	            public void run() {
	            	
	            	// move bubbles up
	            	//
	            	for (int i=0;i<101;i++){
		            	// Only active slots move. yv is negative, so adding it lowers y and the
		            	// bubble rises toward the top of the screen.
		            	if (bubbles_state[i]==1){
		            		bubbles_y[i] = bubbles_y[i] + bubbles_yv[i];
		            		// A bubble that climbs past y = -10 is freed and costs a life. onDraw
		            		// notices lives below 1 and ends the game. Example: spawned at y 400
		            		// with yv -1, a bubble needs 411 ticks to reach y -11, about 20.5 s at
		            		// 50 ms per tick.
		            		if (bubbles_y[i]<-10){
		            			bubbles_state[i] = 0;
		            			lives--;
		            		}
		            	}

            			// Position snapshot taken after the move, for every slot. The touch
            			// handler tests hits against these copies, not the live coordinates the
            			// tick is changing.
            			bubbles_x_old[i] = bubbles_x[i];
            			bubbles_y_old[i] = bubbles_y[i];
	            	}
	            	
	            	
	            	// start a new one
	            	// 
	            	timer_cnt++;
	            	// timer_cnt counts 1 to 11 and is reset on spawn, so a bubble appears on every
	            	// eleventh tick. With timer_val at 50 that is about every 550 ms.
	            	if (timer_cnt > 10){
		            	int i=0;
		            	// Takes the first slot that is neither active nor still showing pop text.
		            	// If the search reaches 100 it stops there, and slot 100 is overwritten
		            	// whatever its state.
		            	while (bubbles_state[i]!=0 || bubbles_showtext[i] != 0){
		            		i++;
		            		if (i==100){
		            			break;
		            		}
		            	}
		            	bubbles_state[i]=1;
		            	// Math.random() is in [0,1), so x is a whole number from 20 to 299,
		            	// spawned at y 400 near the bottom.
		            	bubbles_x[i] = (int) (Math.random()*280)+20;
		            	bubbles_y[i] = 400;
		            	// Speed in pixels per tick. -random - 0.5 lies in (-1.5, -0.5], and each
		            	// bubble popped this game adds another -0.003. After 100 pops the range is
		            	// (-1.8, -0.8], so bubbles get faster as the game goes on.
		            	bubbles_yv[i] = -1* (float) Math.random() - .5f - (float) (.003*bubbles_popped);
		            	bubbles_xv[i] = 0;
		            	// A colour index from 0 to 7, one for each of the eight bubble bitmaps
		            	// that onDraw picks per game type.
		            	bubbles_color[i] = (int) (Math.random() * 8);
		            	timer_cnt=0;
		            	
            			// Seeding the snapshot lets the new bubble be hit at its spawn point
            			// before the next tick copies positions.
            			bubbles_x_old[i] = bubbles_x[i];
            			bubbles_y_old[i] = bubbles_y[i];
	            	}
	           		
	           		// This runs on the Timer thread. inval posts the redraw, so onDraw runs on the
	           		// UI thread.
	           		pn.inval();
	           		
	            }
	        }
		    
		    // The panel must exist before the timer is scheduled, because every tick calls
		    // pn.inval().
		    pn = new Panel(this);
	        av = new AdView(this);
		    av.setBackgroundColor(Color.argb(255, 0, 0, 0));
	        
	        mainPanel = new LinearLayout(this); 
	        mainPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        
	        // bottom
	        mainPanel.setOrientation(LinearLayout.VERTICAL);
	        mainPanel.setGravity(Gravity.BOTTOM);
	        
	        mainPanel.setBackgroundColor(Color.argb(255, 0, 0, 0));
	        // The ad view is added first, so in this vertical layout it sits above the game panel.
	        mainPanel.addView(av);
	        mainPanel.addView(pn);

	        setContentView(mainPanel);
	        av.requestFreshAd();

		    // Setup Timer ===========================================================================
	        timer.schedule(new BubbleTask(), 300, timer_val);

	         // load resources into memory for faster processing

	        mBitmap_spkroff = BitmapFactory.decodeResource(getResources(), R.drawable.spkr_off);       
	        // The bitmaps are decoded after the timer is scheduled. This works because ticks never
	        // draw, and onDraw, the only reader of these bitmaps, runs only after onCreate has
	        // returned.
	        mBitmap_spkron = BitmapFactory.decodeResource(getResources(), R.drawable.spkr_on);       
	        mBitmap_light = BitmapFactory.decodeResource(getResources(), R.drawable.bg2);       
	        mBitmap_generic = BitmapFactory.decodeResource(getResources(), R.drawable.generic);       
	        mBitmap_splash = BitmapFactory.decodeResource(getResources(), R.drawable.bsplash);       
	        mBitmap_aqua = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_aquat);       
	        mBitmap_red = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_redt);       
	        mBitmap_blue = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_bluet);       
	        mBitmap_green = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_greent);       
	        mBitmap_orange = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_oranget);       
	        mBitmap_purple = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_purplet);       
	        mBitmap_yellow = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_yellowt);       
	        mBitmap_spring = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_springt);       
	        mBitmap_bottom = BitmapFactory.decodeResource(getResources(), R.drawable.bg2_btm); 
	        mBitmap_dark = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubbles_dark_png); 
	        
	        // These eight images are drawn for game type 1: colour 0 to 6 map to b1t to b7t, and
	        // colour 7 maps to b9t.
	        mBitmap_b1t = BitmapFactory.decodeResource(getResources(), R.drawable.b1t);    
	        mBitmap_b2t = BitmapFactory.decodeResource(getResources(), R.drawable.b2t);    
	        mBitmap_b3t = BitmapFactory.decodeResource(getResources(), R.drawable.b3t);    
	        mBitmap_b4t = BitmapFactory.decodeResource(getResources(), R.drawable.b4t);    
	        mBitmap_b5t = BitmapFactory.decodeResource(getResources(), R.drawable.b5t);    
	        mBitmap_b6t = BitmapFactory.decodeResource(getResources(), R.drawable.b6t);    
	        mBitmap_b7t = BitmapFactory.decodeResource(getResources(), R.drawable.b7t);    
	        mBitmap_b9t = BitmapFactory.decodeResource(getResources(), R.drawable.b9t);    
	   }

	   @Override
	   protected void onDestroy() {
	        // Stops the Timer's thread, which would otherwise keep ticking and hold this activity.
	        timer.cancel();
	        super.onDestroy();
	   }

	   // variables
	   // used by rest of class to determine game state, values, and
	   // current context
	   //
	   int game_type = 2;
       MediaPlayer mp1;

	   int myx=0;
	   float acc_x=0;
	   float acc_y=0;
	   float acc_z=0;
	   float acc_mag=0;
	   float mag_x=0;
	   float mag_y=0;
	   float mag_z=0;
	   float mag_mag=0;
	   float or_x=0;
	   float or_y=0;
	   float or_z=0;

	   int debug_mode=0;
	   float xscale = 1;
	   float yscale = 1;
	   int gen_butt = 0;
	   
	   double acc_range = 0.0;
	   double mag_range = 0.0;
	   
	   /**
	    * The tick period in milliseconds. Bubble speeds are in pixels per tick, so changing it
	    * also changes how fast bubbles rise and spawn in real time.
	    */
	   int timer_val = 50;

	   int click1 = 0;
     	   int pause = 0;

       // mode = 0 means game over and waiting at start screen
       // mode = 2 means waiting for menu to say go
       // mode = 1 means game up and running
	   int mode=0;

	   int action_num;
	   /**
	    * Decoded once in onCreate and reused by every onDraw.
	    */
	   Bitmap mBitmap_light, mBitmap_generic, mBitmap_splash, mBitmap_aqua, mBitmap_red, mBitmap_blue, mBitmap_green, mBitmap_orange, mBitmap_purple, mBitmap_yellow, mBitmap_spring, mBitmap_bottom, mBitmap_dark, mBitmap_spkron, mBitmap_b1t, mBitmap_b2t, mBitmap_b3t, mBitmap_b4t, mBitmap_b5t, mBitmap_b6t, mBitmap_b7t, mBitmap_b9t, mBitmap_spkroff;
	   float ballx = 160;
	   float bally = 300;
	   float ballx_vel = 0;
	   float bally_vel = 0;
	   float start_sc_x=0, start_sc_y=0;
	   int last_col = 0;
	   int lastx = 0;
	   int lasty = 0;
	   /**
	    * Can go below zero, because each pop that breaks a colour run costs one point.
	    */
	   int score =0; 
	   int score2=0; 
	   /**
	    * Counts every pop in the current game and feeds the spawn speed, so more pops mean faster
	    * new bubbles.
	    */
	   int bubbles_popped = 0;
	   /**
	    * Bubble centre positions in screen pixels, one entry per slot.
	    */
	   float bubbles_x[] = new float[1000];
	   float bubbles_y[] = new float[1000];

       /**
        * Per-slot copies of the positions taken at the end of each tick and at spawn. Only the hit
        * test reads them.
        */
       float bubbles_x_old[] = new float[1000];
	   float bubbles_y_old[] = new float[1000];

	   float bubbles_xv[] = new float[1000];
	   float bubbles_yv[] = new float[1000];
	   /**
	    * 1 means the bubble is on screen and rising. 0 means the slot is free, or is only showing
	    * pop text.
	    */
	   int bubbles_state[] = new int[1000];
	   int bubbles_color[] = new int[1000];
	   /**
	    * The points shown where a bubble was popped: 2^(series-1) for a colour match, -1
	    * otherwise.
	    */
	   float bubbles_text[] = new float[1000];
	   /**
	    * Frames left to draw a slot's pop text. It is set to 20 on a pop and counted down by
	    * onDraw, and the spawner skips slots while it is above 0.
	    */
	   int bubbles_showtext[] = new int[1000];
	   /**
	    * Counts the pops after the first in the current run of same-colour pops, so 0 means the
	    * run has one pop.
	    */
	   double series = 0;
	   /**
	    * -1 means nothing has been popped yet this game. Colours run 0 to 7, so the first pop of a
	    * game never extends a run.
	    */
	   int last_color = -1;
	   int init_objects = 0;
	   int level = 1;
	   /**
	    * Pops of any colour in the current level. The level ends when it reaches level*5.
	    */
	   int greens_thislev = 0;
	   /**
	    * Frames per second measured from the gap between the last two play frames. It is shown in
	    * mode 2 and becomes the level bonus.
	    */
	   int framerate = 0;
	   int last_millis = 0;
	   long level_starttime = 0;
	   /**
	    * The frame rate captured when a level ends. Mode 2 shows it, and it adds ten times its
	    * value to the score.
	    */
	   int bonus = 0;
	   int gameover = 0;
       /**
        * While it is 1, mode 0 shows the splash. Each play frame sets it to 0, so after a game
        * mode 0 shows the game-over screen until a bottom tap sets it back.
        */
       int game_just_started = 1;
       int timer_cnt = 0;
    
    /**
     * Reset to 20 when a game starts. Each bubble escaping the top takes one.
     */
    int lives = 20;
    /**
     * The high score shown at the top right of the HUD and on the game-over screen, set by
     * manage_hs.
     */
    int hs = 0;
    /**
     * Toggled by the top-left tap in mode 0. Every sound below plays only while it is 1.
     */
    int speaker_on = 1;

	   double oldtimer=0;
	   
	   /**
	    * Draws every mode and handles all touch input, reading and writing the activity's fields
	    * directly rather than holding its own game state.
	    */
	   class Panel extends View{
	        /**
	         * Half the size of the 40 x 40 box each bubble is drawn in, and also half the width of
	         * the square hit box.
	         */
	        int radius = 20;
	        Paint pnt=new Paint();
	        Color tcol = new Color();
	        /**
	         * Loaded once from the app assets when the panel is built, then set on the paint for
	         * all text.
	         */
	        Typeface tf = Typeface.createFromAsset(getAssets(),
	                "fonts/DroidSerif-Italic.ttf");
            /**
             * Coordinates of the latest touch, truncated to whole pixels.
             */
            int sc_x, sc_y;
            Context cx;
            // Each tap sound has its own player, released once it has played.
            MediaPlayer.OnCompletionListener release_when_done = new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer mp){
                    mp.release();
                }
            };


        	/**
        	 * The context is kept in cx for creating sound players and for manage_hs at game over.
        	 */
        	public Panel(Context context) {
	            super(context);
	            setFocusable(true);
	            cx = context;
	        }
	        	   
	        	   /**
	        	    * Branches on mode: mode 1 pops bubbles, mode 0 handles the speaker toggle and
	        	    * game start, and mode 2 resumes play. Every path returns true, so the view
	        	    * keeps getting the rest of each gesture.
	        	    */
	        	   public boolean onTouchEvent(MotionEvent me) {
	        		   
	        		    sc_x = (int) me.getX();
	        		    sc_y = (int) me.getY();
	        		    
	        		     if (mode==1){

	 	        		    action_num=me.getAction();
		        		    if (me.getAction() == MotionEvent.ACTION_DOWN) {
		        		    }

		        		    if (me.getAction() == MotionEvent.ACTION_UP) {
		        		    	last_col = 251;
		        		    
		        		    	lastx = sc_x;
		        		    	lasty = sc_y;
		        		    }
		        		    
				      		// On a touch down during play, slots are scanned from 100 down to 0.
				      		// Only the first active bubble whose box contains the touch is popped,
				      		// so overlapping bubbles lose just one per tap.
				      		if (me.getAction() == MotionEvent.ACTION_DOWN) {
				      				start_sc_x = sc_x;
				      				start_sc_y = sc_y;
				      				oldtimer = SystemClock.uptimeMillis();
					      			int i=100;	
					      			int nohit=1;
					      			while (i>-1){
					      				if (bubbles_state[i] == 1 ) {
					        				// A hit lies strictly within radius of the snapshot
					        				// centre on both axes. Example: a bubble at (100,200)
					        				// is hit by a touch at (115,185) but not by one at
					        				// (125,200), since 125 is not below 120.
					        				if (sc_x > bubbles_x_old[i]-radius & sc_x < bubbles_x_old[i]+radius & sc_y > bubbles_y_old[i]-radius & sc_y < bubbles_y_old[i]+radius){

                                                if (speaker_on==1){
                                                    // Each pop gets its own player, so sounds from quick
                                                    // taps can overlap. Exceptions from prepare are
                                                    // ignored so a sound problem does not stop the pop,
                                                    // and the shared listener releases the player when
                                                    // playback ends.
                                                    MediaPlayer mp1 = MediaPlayer.create (cx, R.raw.tap5);

                                                    try{
                                                        mp1.prepare();

                                                    }
                                                    catch (IllegalStateException e){
                                                        //do nothing
                                                    }
                                                    catch (IOException e){
                                                        //do nothing
                                                    }
                                                    mp1.setOnCompletionListener(release_when_done);
                                                    mp1.start();

                                                }

                                                // Marks the touch as a hit, so the miss sound below
                                                // is skipped.
                                                nohit=0;
                                        		bubbles_popped++;
                                        		greens_thislev++;
                                        		bubbles_state[i]=0;
			        					        	// The slot is freed at once but keeps 20 frames of
			        					        	// pop text, which also keeps the spawner from
			        					        	// reusing it for that long.
			        					        	bubbles_showtext[i]=20;
                                        		// A same-colour pop adds 2^(series-1) after
                                        		// incrementing series. The second, third and fourth
                                        		// red pops in a row give 1, 2 and 4 points. A
                                        		// different colour resets series to 0 and costs one
                                        		// point.
                                        		if (last_color == bubbles_color[i]){
                                        			series++;
                                        			score = score + (int) Math.pow(2, series-1);
								        			bubbles_text[i]=(int) Math.pow(2, series-1);
                                        		}
                                        		else{
                                        			series=0;
								        			bubbles_text[i]=-1;
                                        			score--;
                                        		}
                                        		last_color = bubbles_color[i];
                                        		// Setting i to -1 lets the i-- below make it -2,
                                        		// which ends the while loop.
                                        		i=-1; // stop after the first bubble hit
					        				}
                                        }
					      				i--;
					      			}

                                    // A touch down that hits no bubble changes no score or state
                                    // and only plays the tap2 sound.
                                    if (nohit == 1){

                                        if (speaker_on==1){
                                            MediaPlayer mp1 = MediaPlayer.create (cx, R.raw.tap2);

                                            try{
                                                mp1.prepare();
                                            }
                                            catch (IllegalStateException e){
                                                //do nothing
                                            }
                                            catch (IOException e){
                                                //do nothing
                                            }
                                            mp1.setOnCompletionListener(release_when_done);
                                            mp1.start();
                                        }
                                    }
                                    return true;
                        		  }
	        		    }
	        		    else{
			        		    if (mode==0){

			        		    	// if tap speaker ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			        		    	//
			        		    	if (me.getAction() == MotionEvent.ACTION_DOWN){
				 	        			// This top-left 51 x 46 area covers the speaker icon drawn
				 	        			// on the splash at (10,5)-(50,45). The toggle reacts there
				 	        			// on any mode 0 screen, including game over.
				 	        			if (sc_x<51 && sc_y<46) {
					        				if (speaker_on==1){
					        					speaker_on=0;
					        				}
					        				else{
					        					speaker_on=1;
					        				}
				 	        			}
			        		    	}
			        		    	
			        		    	// if tap bottom screen ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			        		    	if (me.getAction() == MotionEvent.ACTION_DOWN && sc_y > 400){
			        		    		// After a game, the first bottom tap only swaps the
			        		    		// game-over screen for the splash. A second bottom tap
			        		    		// starts the next game.
			        		    		if (game_just_started == 0){
			        		    			game_just_started = 1;
			        		    		}
			 	        			else{
                                        if (speaker_on==1){
                                            MediaPlayer mp1 = MediaPlayer.create (cx, R.raw.bong);

                                            try{
                                                mp1.prepare();
                                            }
                                            catch (IllegalStateException e){
                                                //do nothing
                                            }
                                            catch (IOException e){
                                                //do nothing
                                            }
                                            mp1.setOnCompletionListener(release_when_done);
                                            mp1.start();
                                        }


									    // The left half of the strip below y 400 picks game type 1
									    // with the dark background. The right half picks type 2
									    // with the light background.
									    if (sc_x<160){
									    	game_type = 1;
									    }
									    else{
									    	game_type = 2;
									    }
                                        
			                    		// Starting a game resets score, lives, level and the
			                    		// colour run, and clears state and pop text in slots 0 to
			                    		// 100. The timer keeps running, so bubbles begin spawning
			                    		// into the cleared slots right away.
			                    		mode=1;
										framerate = 2;
			        					gameover = 0;
			        					level = 1;
			        					score = 0;
			        					lives = 20;
			        					series=0;
			        					last_color = -1;
			        					bubbles_popped = 0;

			        					for (int i=0;i<101;i++){
			        						bubbles_state[i]=0;
			        						bubbles_showtext[i]=0;
			        					}
			 	        			} 
			        		    	}
			        		    }
			        		    else{
			        		    	// Between levels, any touch down resumes play. Bubbles left on
			        		    	// screen stay where they are, because the tick moves them in
			        		    	// every mode.
			        		    	if (mode==2){  // wait to start game
		 	        					if (me.getAction() == MotionEvent.ACTION_DOWN) {
		 	        						mode = 1;
		 	        						level_starttime = SystemClock.uptimeMillis();
		 	        					}
				 	          } // end if mode==2
			        		    } // end if mode==0
	        		     } // end if mode==1
	        		    
	        		    return true;
	        	   }	   
	        	   
	        	   @Override
	        	   public void onDraw(Canvas g) {
	        		   int i;
                       // The pops needed per level are multiplied by the level number, so level 1
                       // needs 5 pops and level 3 needs 15.
                       int npl=5;  // num per level

                        // srect covers the whole background chosen by game_type. drect stretches
                        // it to the light bitmap's width and its height less 45 px. Modes 0 and 2
                        // reuse these rects for the generic background.
                        Rect srect = new Rect(0, 0, 100, 100);
                        Rect drect = new Rect(0, 0, 100, 100);

                        srect.left=0; srect.top=0;
                        if (game_type==2) {
                            srect.right=mBitmap_light.getWidth();
                            srect.bottom=mBitmap_light.getHeight();
                        }
                        else{
                            srect.right=mBitmap_dark.getWidth();
                            srect.bottom=mBitmap_dark.getHeight();
                        }
                        drect.left=0; drect.top=0;
                        drect.right=mBitmap_light.getWidth(); drect.bottom=mBitmap_light.getHeight()-45;

                        if (mode ==1){

   	                		// Any drawn play frame clears this flag, so the next mode 0 screen is
   	                		// the game-over screen rather than the splash.
   	                		game_just_started = 0;

                            // text setup
                            pnt.setTypeface(tf);
                            pnt.setTextSize(20);

   	                 		if (game_type==2){
                                g.drawBitmap(mBitmap_light, srect, drect, pnt);
                            }
                            else{
                                g.drawBitmap(mBitmap_dark, srect, drect, pnt);
                            }

                            init_objects = 1;

                            level_starttime = SystemClock.uptimeMillis();


		        		    srect.left=0; srect.top=0;
		        		    // Every bubble image uses this source rect, sized from the red bitmap,
		        		    // and is scaled into a 40 x 40 box centred on the bubble.
		        		    srect.right= mBitmap_red.getWidth(); srect.bottom=mBitmap_red.getHeight();
		        		    for (i=0;i<101;i++){
		        		    	if (bubbles_state[i]==1){
                                    drect.left = (int) (bubbles_x[i]-radius); drect.top=(int)(bubbles_y[i]-radius);
                                    drect.right=(int)(bubbles_x[i]+radius); drect.bottom=(int)(bubbles_y[i]+radius);

                                    if ( game_type==2) {
                                        // Light-background bubbles are drawn at alpha 100 and
                                        // dark-background ones at alpha 160. The bottom of this
                                        // frame resets alpha to 255.
                                        pnt.setAlpha(100);

                                       if  (bubbles_color[i]==0){
                                            g.drawBitmap(mBitmap_red, srect, drect, pnt);
                                        }
                                        else{
                                            if (bubbles_color[i]==1){
                                                g.drawBitmap(mBitmap_green, srect, drect, pnt);
                                            }
                                            else{
                                                if (bubbles_color[i]==2){
                                                    g.drawBitmap(mBitmap_blue, srect, drect, pnt);
                                                }
                                                else{
                                                    if (bubbles_color[i]==3){
                                                        g.drawBitmap(mBitmap_purple, srect, drect, pnt);
                                                    }
                                                    else{
                                                        if (bubbles_color[i]==4){
                                                            g.drawBitmap(mBitmap_aqua, srect, drect, pnt);
                                                        }
                                                        else{
                                                            if (bubbles_color[i]==5){
                                                                g.drawBitmap(mBitmap_spring, srect, drect, pnt);
                                                            }
                                                            else{
                                                                if (bubbles_color[i]==6){
                                                                    g.drawBitmap(mBitmap_orange, srect, drect, pnt);
                                                                }
                                                                else{
                                                                    if (bubbles_color[i]==7){
                                                                        g.drawBitmap(mBitmap_yellow, srect, drect, pnt);
                                                                    }
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
			        		    }
                                    else{
                                        pnt.setAlpha(160);

                                        if  (bubbles_color[i]==0){
                                            g.drawBitmap(mBitmap_b1t, srect, drect, pnt);
                                        }
                                        else{
                                            if (bubbles_color[i]==1){
                                                g.drawBitmap(mBitmap_b2t, srect, drect, pnt);
                                            }
                                            else{
                                                if (bubbles_color[i]==2){
                                                    g.drawBitmap(mBitmap_b3t, srect, drect, pnt);
                                                }
                                                else{
                                                    if (bubbles_color[i]==3){
                                                        g.drawBitmap(mBitmap_b4t, srect, drect, pnt);
                                                    }
                                                    else{
                                                        if (bubbles_color[i]==4){
                                                            g.drawBitmap(mBitmap_b5t, srect, drect, pnt);
                                                        }
                                                        else{
                                                            if (bubbles_color[i]==5){
                                                                g.drawBitmap(mBitmap_b6t,srect, drect, pnt);
                                                            }
                                                            else{
                                                                if (bubbles_color[i]==6){
                                                                    g.drawBitmap(mBitmap_b7t,srect, drect, pnt);
                                                                }
                                                                else{
                                                                    if (bubbles_color[i]==7){
                                                                        g.drawBitmap(mBitmap_b9t,srect, drect, pnt);
                                                                    }
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
			        			}
								// As showtext counts from 20 down to 1, the text size grows from
								// 20 to 39 and alpha falls from 200 to 10, so the number swells
								// and fades over 20 frames. Freed slots are not moved by the tick,
								// so the text stays where the bubble was popped.
								if (bubbles_state[i]==0 & bubbles_showtext[i]>0){
									pnt.setTextSize(40-bubbles_showtext[i]);
                                    pnt.setAlpha(bubbles_showtext[i]*10);
									g.drawText(String.format("%3.0f",bubbles_text[i]) ,(int) bubbles_x[i] ,(int) bubbles_y[i] ,pnt);
									bubbles_showtext[i]--;
									// Restores the size for the HUD text drawn later in this
									// frame.
									pnt.setTextSize(20);
								}
	        		    }

                        // bottom
                        pnt.setAlpha(255);
                        // The bottom overlay is drawn only for game type 2. Its height is scaled
                        // by 435/480, so a 480 px tall bitmap is drawn 435 px tall.
                        srect.left=0; srect.top=0;
                        srect.right=mBitmap_bottom.getWidth(); srect.bottom=mBitmap_bottom.getHeight();
                        drect.left=0; drect.top=0;
                        drect.right=mBitmap_bottom.getWidth(); drect.bottom=mBitmap_bottom.getHeight()*435/480;
                        if (game_type==2) {
                            g.drawBitmap(mBitmap_bottom, srect, drect, pnt);
                        }
		
                        // The gameover flag makes this run once per game, so the high score file
                        // is checked and possibly written only when the last life is lost.
                        if (gameover==0 && lives < 1){
                            // save high score if beaten
                            manage_hs(cx);

                            gameover=1;
                            av.requestFreshAd();
                        }
	        		    
	        		    // Switching to mode 0 here means the next frame draws the game-over
	        		    // screen. The flag stays 1 until a new game resets it, which also blocks
	        		    // the level-up check below.
	        		    if (gameover==1){
		        		    init_objects = 0;
		        		    g.drawText("GAME OVER", 150,200, pnt);
                            mode=0;
                            level=0;
                            greens_thislev = 0;
	        		    }
	        		    
	        		    // The level ends when greens_thislev reaches level*5. bonus keeps the frame rate
	        		    // of the last frame, mode 2 shows it, and ten times it is added to the score.
	        		    if (greens_thislev==level*npl && gameover==0){
	        		    	level++;
	        		    	bonus = framerate;   // save to display bonus
	        		    	init_objects = 0;
	        		    	greens_thislev = 0;
	        		    	framerate = 60;
	        		    	mode=2;
				        	// Example: a last-frame rate of 18 gives bonus 18 and adds 180 points.
				        	score = score + bonus*10;
	        		    }

                   // calculate framerate here
		  		   framerate = 1000/((int)SystemClock.uptimeMillis()-last_millis);
		  		   last_millis = (int) SystemClock.uptimeMillis();
                   // The HUD row shows score in the centre, lives on the left and the high score
                   // on the right.
                   g.drawText(Integer.toString(score),140,40, pnt);
                   g.drawText(Integer.toString(lives),40,40, pnt);
                   g.drawText(Integer.toString(hs),260,40, pnt);
	        	   
                        }
                        else {
                            if (mode == 0){

                                // draw background
                                pnt.setColor(Color.argb(255, 255, 255, 0));
                                pnt.setTypeface(tf);
                                pnt.setTextSize(20);

                                // The game-over screen shows the last score, the high score and a
                                // rank from the final score.
                                if (game_just_started == 0){
                                    g.drawBitmap(mBitmap_generic, srect, drect, pnt);

                                    g.drawText("SCORE:", 130, 60, pnt);
                                    g.drawText(Integer.toString(score), 145, 80, pnt);

                                    g.drawText("TAP HERE TO CONTINUE", 40, 420, pnt);
                                    g.drawText("GAME OVER", 110, 180, pnt);
                                    pnt.setTextSize(20);
                                    g.drawText(Integer.toString(hs), 260, 40, pnt);

                                    String rank = "";
                                    String rank_goal = "";
                                    // Rank thresholds run from below 0 up to 30000 and more.
                                    // Example: a score of 1500 shows RANK: AVERAGE with the goal
                                    // of 5000 points.
                                    if (score<0){
                                        rank = "RANK: THIS IS MY 1ST TIME";
                                        rank_goal = "GET 0 POINTS FOR NEWBIE RANK";
                                    }

                                    if (score>-1 && score<100){
                                        rank = "RANK: NEWBIE";
                                        rank_goal = "GET 100 PTS FOR AMATEUR RANK";
                                    }

                                    if (score>99 && score<1000){
                                        rank = "RANK: AMATEUR";
                                        rank_goal = "GET 1000 PTS FOR AVERAGE RANK";
                                    }

                                    if (score>999 && score<5000){
                                        rank = "RANK: AVERAGE";
                                        rank_goal = "GET 5000 PTS FOR ABOVE AVERAGE";
                                    }

                                    if (score>4999 && score<10000){
                                        rank = "RANK: ABOVE AVERAGE";
                                        rank_goal = "GET 10000 PTS FOR EXCELlENT RANK";
                                    }

                                    if (score>9999 && score<20000){
                                        rank = "RANK: EXCELlENT";
                                        rank_goal = "GET 20000 PTS FOR TOP HONORS";
                                    }

                                    if (score>19999 && score<30000){
                                        rank = "RANK: TOP HONORS";
                                        rank_goal = "GET 30000 PTS FOR SUPERHERO RANK";
                                    }

                                    if (score>29999){
                                        rank = "RANK: SUPERHERO";
                                        rank_goal = "YOU ARE AWESOME!";
                                    }

                                    pnt.setTextSize(12);
                                    g.drawText(rank, 15, 220, pnt);
                                    g.drawText(rank_goal, 15, 240, pnt);
                                    pnt.setTextSize(20);
                                }
                                else{
                                // splash

                                srect.left=0; srect.top=0;
                                // The splash is stretched to a fixed 320 x 435 area, whatever the
                                // bitmap's own size.
                                srect.right=mBitmap_splash.getWidth(); srect.bottom=mBitmap_splash.getHeight();
                                drect.left=0; drect.top=0;
                                drect.right=320; drect.bottom=435;
                                g.drawBitmap(mBitmap_splash, srect, drect, pnt);

                                srect.left=0; srect.top=0;
                                srect.right=mBitmap_spkron.getWidth(); srect.bottom=mBitmap_spkron.getHeight();
                                // The icon box matches the 51 x 46 tap area that toggles sound in
                                // onTouchEvent.
                                drect.left=10; drect.top=5;
                                drect.right=50; drect.bottom=45;
                                if (speaker_on==1){
                                    g.drawBitmap(mBitmap_spkron, srect, drect, pnt);
                                }
                                else{
                                    g.drawBitmap(mBitmap_spkroff, srect, drect, pnt);
                                }
                                pnt.setTextSize(20);

                                }

                            }   // end if mode==0
                            else if (mode == 2){
                                // Mode 2 draws the generic background with the rects set at the
                                // top of onDraw.
                                g.drawBitmap(mBitmap_generic, srect, drect, pnt);

                                pnt.setColor(Color.argb(255, 255, 255, 0));
                                pnt.setTypeface(tf);
                                pnt.setTextSize(20);
                                // This is the rate from the last play frame, since frame rate is
                                // only measured in mode 1.
                                g.drawText(Integer.toString(framerate), 150, 40, pnt);
                                g.drawText(Integer.toString(score), 150, 440, pnt);

                                g.drawText("Tap screen to start", 80, 220, pnt);
                                // The bonus line shows the captured frame rate and the points it
                                // added. Example: "Bonus =  18 x 10 = 180".
                                g.drawText(String.format("Bonus = %3.0f x 10 = %3.0f", (float) bonus, bonus*10.0f), 60, 140, pnt);
                            } // end if mode == 2
        		    } // end if mode == 1
	           } // end on draw ===============================================
			/**
			 * postInvalidate can be called from any thread, so the Timer thread uses it to ask for
			 * a redraw that runs onDraw on the UI thread.
			 */
			public void inval(){
			       this.postInvalidate();
			    }        	   
	    }

    public void manage_hs(Context cx){
    	
	   	int hs_file;

	    String hs_file_ret = ReadSettings(cx);
    	if (hs_file_ret == null || hs_file_ret == "" || hs_file_ret.trim().length() <=0){
    		hs_file = 0;
    	}
    	else{
    		hs_file = Integer.parseInt(hs_file_ret.trim());
    	}
    	// An equal score is not rewritten, so the save toast appears only for a strictly better
    	// game.
    	if (hs_file < score){
    		// save new score
    		String val = Integer.toString(score);
    		WriteSettings(cx, val);
    		hs = score;
    	}
    	else{
    		hs = hs_file;
    	}
    	
    }   
    
   /**
    * openFileOutput without an append flag replaces the file's contents with data. The toast
    * confirms the save, and this runs on the UI thread because it is reached from onDraw. Any
    * failure is printed and swallowed, and both streams are closed in finally.
    */
   public void WriteSettings(Context context, String data){
	    FileOutputStream fOut = null;
	    OutputStreamWriter osw = null;
	 
	    try{
	        fOut = openFileOutput("settings.dat",MODE_WORLD_READABLE);
	        osw = new OutputStreamWriter(fOut); 
	        osw.write(data);
	        osw.flush();
	        Toast.makeText(context, "NEW HIGHSCORE SAVED", Toast.LENGTH_SHORT).show();
	    }
	    catch (Exception e){
	        e.printStackTrace();
	    }
	    finally{
	        try{
	            if (osw != null) osw.close();
	            if (fOut != null) fOut.close();
	        } catch (IOException e){
	            e.printStackTrace();
	        }
	    }
    } 
   public String ReadSettings(Context context){
    FileInputStream fIn = null;
    InputStreamReader isr = null;
 
    char[] inputBuffer = new char[255];
    String data = "0";
    try{
        fIn = openFileInput("settings.dat");
        if (fIn==null){
            return data;
        }
    }
    catch (Exception e){
        e.printStackTrace();
        return data;
    }
    try{
        isr = new InputStreamReader(fIn);
        isr.read(inputBuffer); 
        // The string is built from the whole buffer, not just the characters read, so callers must
        // trim it before parsing.
        data = new String(inputBuffer);
        isr.close();
        fIn.close();
    } catch (IOException e){
        e.printStackTrace();
    }
	return data;
   } 
}
