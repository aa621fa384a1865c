/*
 * Build-time switches and lookup values shared by the apps. NOTFULL drives the log flags and
 * DEBUG_SERVER, and DEBUG_SERVER then picks between mirror servers and production endpoints
 * throughout. FREE and DEBUG_SERVER together choose which package id is appended to the market URL
 * prefix. The marketplace id strings are values sent to the server. All of these are computed
 * once, when the class is initialised.
 */
package com.obvotra.components.utils;

import android.os.Build;

import com.obvotra.components.R;

public class Constants {
	
	/**constants for the release communication*/
	//development switch; the log and debug-server flags below follow it
	public static final boolean NOTFULL = false;
	
	public static final boolean DEBUG = NOTFULL;
	public static final boolean INFO = NOTFULL;
	public static final boolean WARNING = NOTFULL;
	/**
	 * ERROR is not tied to NOTFULL, so it stays true in every build.
	 */
	public static final boolean ERROR = true;
	public static final boolean DEBUG_SERVER = NOTFULL;

	/**
	 * With DEBUG_SERVER false, as it follows NOTFULL here, each ternary in this class takes its
	 * second branch.
	 */
	public static final String go = DEBUG_SERVER ? "http://yp.mirror.example" : 
														"http://go.studio.example";
	public static final String w20 = "http://w20.mirror.example";
	public static final String w21 = "http://w21.mirror.example";
	public static final String w22 = "http://w22.mirror.example";
	public static final String w23 = "http://w23.mirror.example";
	public static final String w24 = "http://w24.mirror.example";
	public static final String w25 = "http://w25.mirror.example";
	public static final String w26 = "http://w26.mirror.example";
	public static final String w27 = "http://w27.mirror.example";
	public static final String w28 = "http://w28.mirror.example";
	public static final String w29 = "http://w29.mirror.example";
	public static final String w31 = "http://w31.mirror.example";
	public static final String w32 = "http://w32.mirror.example";
	
	/**
	 * This count must match the length of serversList: go plus the twelve w entries makes 13.
	 */
	public static final int serversList_count = 13;
	
	public static final String ApiUrlJson = "http://api.studio.example/json/";
	
	//AMAZON OR GOOGLE PLAY MARKETPLATE
	public static final boolean FREE = true;
	/**
	 * MarketUrl and MarketSearch below are set to the Google prefixes directly and are not derived
	 * from this flag.
	 */
	public static final boolean marketIsAmazon = false;	
	
	/**constants to check the version of the app*/
	public static String ManufacturerAmazon = "Amazon";	
	public static String ManufacturerGoogle = "Google Play";
	
	public static String GoogleAppMarketSearch = "market://search?q=";
	public static String GoogleAppMarketDetails = "market://details?id=";
	public static String AmazonAppMarket = "amzn://apps/android?p=";
	public static String AmazonAppMarketSearch = "amzn://apps/android?s=";
	
	/**
	 * MarketUrl is not final, but the Market constants below concatenate its value during class
	 * initialisation, so reassigning it later does not change them.
	 */
	public static String MarketUrl = GoogleAppMarketDetails;
	public static String MarketSearch = GoogleAppMarketSearch;
	
	public static int marketIcon = R.drawable.playandroid;
	
	/**
	 * DEBUG_SERVER picks the debug package first; otherwise a FREE of false picks the full
	 * package, and FREE true picks the free one. With DEBUG_SERVER false and FREE true this gives
	 * MarketUrl + "com.photomontager".
	 */
	public static final String MarketPhotoMontager = MarketUrl+
			((DEBUG_SERVER || !FREE) ? (DEBUG_SERVER ? "com.photomontagerdebug" :
				"com.photomontagerfull") : "com.photomontager");
	public static final String MarketPhotoMontagerFull = MarketUrl+"com.photomontagerfull";
	
	
	public static final String MarketSuperPhoto = MarketUrl+
			((DEBUG_SERVER || !FREE) ? (DEBUG_SERVER ? "com.superphotodebug" :
				"com.superphotofull") : "com.superphoto");
	public static final String MarketSuperPhotoFull = MarketUrl+"com.superphotofull";
 
	/**
	 * All three branches give the same package, so this value never depends on the flags.
	 */
	public static final String MarketPixAnimator = MarketUrl+
			((DEBUG_SERVER || !FREE) ? (DEBUG_SERVER ? "com.obvotra.pixanimator" :
				"com.obvotra.pixanimator") : "com.obvotra.pixanimator");
	
	public static final String MarketPhotoFacer = MarketUrl+
			((DEBUG_SERVER || !FREE) ? (DEBUG_SERVER ? "com.photofacerdebug" :
				"com.photofacerfull") : "com.photofacer");
	public static final String MarketPhotoFacerFull = MarketUrl+"com.photofacerfull";
	
	public static final String MarketSuperBanner = MarketUrl+
			((DEBUG_SERVER || !FREE) ? (DEBUG_SERVER ? "com.superbannerdebug" :
				"com.superbannerfull") : "com.superbanner");
	public static final String MarketSuperBannerFull = MarketUrl+"com.superbannerfull";
	
	/**
	 * Lanritro's debug and full ids use a different package stem from its free id.
	 */
	public static final String MarketLanritro = MarketUrl+
			((DEBUG_SERVER || !FREE) ? (DEBUG_SERVER ? "com.paintledebug" :
				"com.paintlefull") : "com.lanritro");
	public static final String MarketLanritroFull = MarketUrl+"com.paintlefull";

	/**
	 * Not final, so code can reassign it at run time. Its initial value is w32 in debug and go
	 * otherwise.
	 */
	public static String ServerPage = DEBUG_SERVER ? w32 : go;
	
	/**
	 * go comes first, so index 0 is the primary server in both modes.
	 */
	public static final String[] serversList = {go, w20,w21,w22,w23,w24,w25,w26,w27,w28,w29,w31,w32};
	
	/**
	 * Read once at class initialisation. Ads compares it against FROYO to skip all ad work on old
	 * devices.
	 */
	public static final int SDK = Build.VERSION.SDK_INT;
   
	/**
	 * Versions Controller for PhotoFacer
	 * 
	 */
	public static final int PHOTOFACER_VC_RECEIVEPHOTO = 0; 
	public static final int PHOTOFACER_VC_DEEPLINKING = 46;
	
	/**
	 * Versions Controller for PixAnimator
	 * 
	 */
	public static final int PIXANIMATOR_VC_RECEIVEPHOTO = 0;
	public static final int PIXANIMATOR_VC_DEEPLINKING = 12;
	
	
	/**
	 * Versions Controller for PhotoMontager
	 * 
	 */
	public static final int PHOTOMONTAGER_VC_RECEIVEPHOTO = 0;
	public static final int PHOTOMONTAGER_VC_DEEPLINKING = 129;
	
	
	/**
	 * Versions Controller for SuperBanner
	 * 
	 */
	public static final int SUPERBANNER_VC_RECEIVEPHOTO = 10;
	public static final int SUPERBANNER_VC_DEEPLINKING = 24;
	
	
	/**
	 * Versions Controller for Lanritro
	 * 
	 * 
	 */
	public static final int LANRITRO_VC_RECEIVEPHOTO = 0;
	public static final int LANRITRO_VC_DEEPLINKING = 21; 
	
	/**
	 * Versions Controller for SuperPhoto
	 * 
	 */
	public static final int SUPERPHOTO_VC_RECEIVEPHOTO = 88;
	public static final int SUPERPHOTO_VC_DEEPLINKING = 95;
	
	/**
	 * constants to send different data to the server
	 */
	//marketplate ids
	
	public static final String android_lanritro = DEBUG_SERVER ? "20" : "19";
	public static final String android_lanritro_full = "20";
	public static final String android_lanritro_development = "21";
	
	/**
	 * Both branches are equal, so the Amazon ids do not change with DEBUG_SERVER. The same holds
	 * for every amazon_ id below.
	 */
	public static final String amazon_lanritro = DEBUG_SERVER ? "0" : "0";
	public static final String amazon_lanritro_full = "0";	
	
	public static final String android_photofacer = DEBUG_SERVER ? "19" : "16";
	public static final String android_photofacer_full = "17";
	public static final String android_photofacer_development = "18";
	
	public static final String amazon_photofacer = DEBUG_SERVER ? "46" : "46";
	public static final String amazon_photofacer_full = "46";
	
	/**
	 * With DEBUG_SERVER true this equals android_superphoto_development; otherwise it is the free
	 * id, which differs from the full one.
	 */
	public static final String android_superphoto = DEBUG_SERVER ? "13" : "11";
	public static final String android_superphoto_full = "12";
	public static final String android_superphoto_development = "13";
	
	public static final String amazon_superphoto = DEBUG_SERVER ? "45" : "45";
	public static final String amazon_superphoto_full = "45";
	
	public static final String android_pixanimator = DEBUG_SERVER ? "15" : "14";
	public static final String android_pixanimator_development = "15";
	
	public static final String amazon_pixanimator = DEBUG_SERVER ? "0" : "0";
	public static final String amazon_pixanimator_full = "0";
	
	public static final String android_superbanner = DEBUG_SERVER ? "7" : "5";
	public static final String android_superbanner_full = "6";
	public static final String android_superbanner_development = "7";
	
	public static final String amazon_superbanner = DEBUG_SERVER ? "44" : "44";
	public static final String amazon_superbanner_full = "44";
	
	public static final String android_photomontager = DEBUG_SERVER ? "10" : "8";
	public static final String android_photomontager_full = "9";
	public static final String android_photomontager_development = "10";
	
	public static final String amazon_photomontager = DEBUG_SERVER ? "47" : "47";
	public static final String amazon_photomontager_full = "47";
	
	
	//urls for the queries to the server depending upon the source of the call
	
	//all
	public static final String WebPage = DEBUG_SERVER ? w32 :
		"http://studio.example/";
	
	public static final String PolicyPage = DEBUG_SERVER ? w32 :
		"http://studio.example/privacy.html";
	
	/**
	 * In debug mode the Query constants all point at a mirror, either w31 or w32 depending on the
	 * app, instead of their own API paths.
	 */
	public static final String QueryPhotoMontager = DEBUG_SERVER ? w32 :
		"http://api.studio.example/json/get/";
	
	
	//superbanner page
	public static final String QuerySuperBanner = DEBUG_SERVER ? w31:
		"http://api.studio.example/json/get_sb/";
	
	
	public static final String QueryPhotoFacer = DEBUG_SERVER ? w31 :
		"http://api.studio.example/json/get_face/";
	
	
	public static final String QueryPixAnimator = DEBUG_SERVER ? w31 :
		"http://api.studio.example/json/get_pixanimator/";
	
	
	public static final String QueryLanritro = DEBUG_SERVER ? w32 : 
		"http://api.studio.example/json/get_sticker/";

	public static final String QuerySuperPhoto = DEBUG_SERVER ? w32 : 
		"http://api.studio.example/json/get_effect/";
	
	/** Other apps json url; the app name is appended as the last parameter */
	public static final String OtherAppsURL = DEBUG_SERVER ? w32 :
		"http://api.studio.example/json/other_apps/1?app=";
	
	//like us page Urls
	
	public static String LikeUsPhotoFacerLink = DEBUG_SERVER ?
			"http://studio.example/photofacer-social.php":
			"http://studio.example/photofacer-social.php"; 

	/**
	 * Both branches hold the same link, and like the other LikeUs values this field is not final.
	 */
	public static String LikeUsPixAnimatorLink = DEBUG_SERVER ?
			"http://studio.example/pixanimator-social.php" :
			"http://studio.example/pixanimator-social.php";

	public static String LikeUsLanritroLink = DEBUG_SERVER ? 			
			"http://studio.example/lanritro-social.php" :
			"http://studio.example/lanritro-social.php";

	public static String LikeUsPhotoMontagerLink = DEBUG_SERVER ? 			
			"http://studio.example/photomontager-social.php" :
			"http://studio.example/photomontager-social.php";

	public static String LikeUsSuperPhotoLink = DEBUG_SERVER ? 			
			"http://studio.example/superphoto-social.php" :
			"http://studio.example/superphoto-social.php";

	public static String LikeUsSuperBannerLink = DEBUG_SERVER ? 
			"http://studio.example/superbanner-social.php" :
			"http://studio.example/superbanner-social.php";
	
	//url for the video tutorials on youtube
	
	public static final String SuperPhotoVideoTutorial = 
			"http://www.youtube.com/watch?";
	
	public static final String SuperBannerVideoTutorial = 
			"http://www.youtube.com/watch?";
	
	public static final String PhotoFacerVideoTutorial = 
			"http://www.youtube.com/watch?";
	
	public static final String LanritroVideoTutorial = 
			"http://www.youtube.com/watch?";
	
	/**
	 * Only this tutorial value carries a video parameter. The other tutorial constants are the
	 * bare watch prefix.
	 */
	public static final String PhotoMontagerVideoTutorial = 
			"http://www.youtube.com/watch?v=C7dJBaJCZRk";
	
	//external project pages
	
	public static final String GIMP = "http://www.gimp.org/";
	/**
	 * These external page values are fixed and do not depend on DEBUG_SERVER.
	 */
	public static final String GMIC = "http://gmic.sourceforge.net/";	
	public static final String ImageMagick = "http://www.imagemagick.org/script/index.php";
}
