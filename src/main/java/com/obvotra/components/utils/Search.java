/*
 * Maps short app keys to drawable icons and to preview address prefixes, launches an external app
 * by deep link for a given icon, and inserts a marker into image paths. getFileIconApp turns a key
 * into an icon id, and startFromIconApp compares an icon id against the same drawables to pick
 * which app receives an effid link. getThumb maps the same keys to address prefixes. Unknown keys
 * and icons throw a plain Exception rather than falling back to a default.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.net.Uri;

import com.obvotra.components.R;
import com.obvotra.components.internet.EffidParser;

public class Search {

	
	/**
	 * Inserts md before the extension of the last path segment, so a/b/pic.jpg with md _x gives
	 * a/b/pic_x.jpg. A margin above zero also prefixes the file name with md_, giving
	 * a/b/md_pic_x.jpg. The extension starts at the first dot after the last slash, so pic.tar.gz
	 * becomes pic_x.tar.gz. A segment with no dot makes indexOf return -1, and substring then
	 * throws.
	 */
	public static String add_md (String path, int margin, String md){
		if (margin>0)
			path = path.substring(0,path.lastIndexOf('/')+1)+"md_"+path.substring(path.lastIndexOf('/')+1);
        return path.substring(0, path.indexOf('.',path.lastIndexOf('/'))) + md + path.substring(path.indexOf('.',path.lastIndexOf('/')));
	}
	
	/**
	 * Sends the matching app a deep link ending in effid= plus the given effid, through
	 * MenuItems.sendToFromWeb with that app's own fixed strings and Constants value. An icon of 0
	 * instead parses the effect here with effset and effidParser; any other value throws.
	 */
	public static void startFromIconApp(Integer iconApp, Activity activity, String effset,
			String effid, EffidParser effidParser) throws Exception {
		
		// Integer.equals compares values, so a boxed id equal to the resource int matches. A null
		// iconApp throws NullPointerException here.
		if (iconApp.equals(R.drawable.icon_ptl)) {
			Uri uri_ptl = Uri.parse("com.moonlighting.lanritro://effid=" + effid);
			Utils.log_d("TAG", effid);
			MenuItems.sendToFromWeb(activity, uri_ptl, "Lanritro", "com.paintlefull", "com.lanritro", "text/html",
						Constants.LANRITRO_VC_DEEPLINKING);
		} else if (iconApp.equals(R.drawable.icon_pf)) {
			Uri uri_pf = Uri.parse("com.moonlighting.photofacer://effid=" + effid);
			Utils.log_d("TAG", effid);
			MenuItems.sendToFromWeb(activity, uri_pf, "PhotoFacer", "com.photofacerfull", "com.photofacer", "text/html",
						Constants.PHOTOFACER_VC_DEEPLINKING);
		} else if (iconApp.equals(R.drawable.icon_pm)) {
			Uri uri_pm = Uri.parse("com.moonlighting.photomontager://effid=" + effid);
			Utils.log_d("TAG", effid);
			MenuItems.sendToFromWeb(activity, uri_pm, "PhotoMontager", "com.photomontagerfull", "com.photomontager", "text/html",
						Constants.PHOTOMONTAGER_VC_DEEPLINKING);
		}else if (iconApp.equals(R.drawable.icon_px)) {
			Uri uri_px = Uri.parse("com.moonlighting.pixanimator://effid=" + effid);
			Utils.log_d("TAG", effid);
			MenuItems.sendToFromWeb(activity, uri_px, "PixAnimator", null, "com.obvotra.pixanimator", "text/html",
						Constants.PIXANIMATOR_VC_DEEPLINKING);
		}else if (iconApp.equals(R.drawable.icon_sb)) {
			Uri uri_sb = Uri.parse("com.moonlighting.superbanner://effid=" + effid);
			Utils.log_d("TAG", effid);
			MenuItems.sendToFromWeb(activity, uri_sb, "SuperBanner", "com.superbannerfull", "com.superbanner", "text/html",
						Constants.SUPERBANNER_VC_DEEPLINKING);
		}else if (iconApp.equals(R.drawable.icon_sp)) {
			Uri uri_sp = Uri.parse("com.moonlighting.superphoto://effid=" + effid);
			Utils.log_d("TAG", effid);
			MenuItems.sendToFromWeb(activity, uri_sp, "SuperPhoto", "com.superphotofull", "com.superphoto", "text/html",
						Constants.SUPERPHOTO_VC_DEEPLINKING);
		}else if (iconApp.equals(0)) {
			Utils.parseEffect(activity, effset, effid, effidParser);
		} else {
			throw new Exception ("Unknow Integer");
		}
	}
	
	/**
	 * Matches the key exactly and case-sensitively. The initial 0 is never returned, because every
	 * unmatched key throws, so callers get either an icon id or an exception.
	 */
	public static Integer getFileIconApp(String iconFile) throws Exception{
		
		Integer returnValue = 0;
		
		if (iconFile.equals("lanritro")){
			returnValue = R.drawable.icon_ptl;
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("photofacer")){
			returnValue = R.drawable.icon_pf;
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("photomodifier")){
			// This key maps to a drawable that startFromIconApp has no branch for, so passing the
			// result there throws.
			returnValue = R.drawable.playandroid;
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("photomontager")){
			returnValue = R.drawable.icon_pm;
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("pixanimator")){
			returnValue = R.drawable.icon_px;
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("superbanner")){
			returnValue = R.drawable.icon_sb;
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("superphoto")){
			returnValue = R.drawable.icon_sp;
			Utils.log_d("APP_NAME", iconFile);
		}else {
			Utils.log_d("APP_NAME", iconFile);
			throw new Exception("App are not in owner register");
		}
		return returnValue;
	}
	
/**
 * Uses the same keys as getFileIconApp. Each known key except photomodifier yields a prefix ending
 * in a slash. photomodifier returns an empty string instead of throwing, and unknown keys throw.
 */
public static String getThumb(String iconFile) throws Exception{
		
		String returnValue = "";
		
		if (iconFile.equals("lanritro")){
			returnValue = "http://vendor.example/cdn/images/stickers_previews/";
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("photofacer")){
			returnValue = "http://cdn.vendor.example/cdn/images/newfacer_previews/";
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("photomodifier")){
			returnValue = "";
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("photomontager")){
			returnValue = "http://cdn.vendor.example/cdn/images/effect_previews/";
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("pixanimator")){
			returnValue = "http://cdn.vendor.example/cdn/images/pa_previews/";
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("superbanner")){
			returnValue = "http://cdn.vendor.example/cdn/images/photoscripter_previews/";
			Utils.log_d("APP_NAME", iconFile);
		}else if (iconFile.equals("superphoto")){
			returnValue = "http://cdn.vendor.example/cdn/images/modify_previews/";
			Utils.log_d("APP_NAME", iconFile);
		}else {
			Utils.log_d("APP_NAME", iconFile);
			throw new Exception("App are not in owner register");
		}
		return returnValue;
	}
	
	
}
