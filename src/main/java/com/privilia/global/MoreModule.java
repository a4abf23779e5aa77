/*
 * Parses an XML stream into a list of module descriptions. Each app element becomes one ModuleInfo
 * whose id is read from the element's first attribute; known child elements fill its text fields,
 * and the entry is added to the list when app closes. Parsing state lives in instance fields, so
 * one instance should not run two parses at once. Returns null on a parse or read error, and the
 * stream is closed in every case.
 */
package com.privilia.global;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MoreModule {
	/**
	 * Plain holder whose fields stay null when their element is absent; as a non-static inner
	 * class it needs a MoreModule instance.
	 */
	public class ModuleInfo {
		public String id = null;
		public String modulename = null;
		public String iconname = null;
		public String moduleclassname = null;
		public String packagename = null;
		public String activityname = null;
	}
	/**
	 * Working state for readXml: the list being built and the app entry currently open, null
	 * outside an app element.
	 */
	List<ModuleInfo> mListModuleInfo;
	ModuleInfo moduleInfo;
	
	public List<ModuleInfo> readXml(InputStream inputStream) {
		List<MoreModule.ModuleInfo> list = null;
		XmlPullParser parser = Xml.newPullParser();
		try{
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){  
				switch (eventType){
	             case XmlPullParser.START_DOCUMENT: 
	            	 // After setInput the first event is START_DOCUMENT, so every call starts with
	            	 // a fresh list.
	            	 mListModuleInfo = new ArrayList<MoreModule.ModuleInfo>();
	                 break;
	             case XmlPullParser.START_TAG:
	            	 if ("app".equals(parser.getName())){ 
	            		 moduleInfo = new ModuleInfo();  
	            		 // Takes the first attribute by position, whatever its name.
	            		 moduleInfo.id = parser.getAttributeValue(0); 
	            	 }
	            	 else if("appname".equals(parser.getName())){
	            		// Child elements outside an app element are skipped because moduleInfo is
	            		// null there.
	            		if(moduleInfo != null){
	            			// nextText returns the element's text and moves the parser to its end
	            			// tag.
	            			String modulename = parser.nextText();  
	            			moduleInfo.modulename = modulename;
	            		}
	            	 }else if("appclassname".equals(parser.getName())){
	            		 if(moduleInfo != null){
	            			 String moduleclassname = parser.nextText();  
	            			 moduleInfo.moduleclassname = moduleclassname;
	            		 }
	            	 
	            	 }else if("packagename".equals(parser.getName())){
	            		 if(moduleInfo != null){
	            			 String packagename = parser.nextText();  
	            			 moduleInfo.packagename = packagename;
	            		 }
	            	 }
	            	 else if("activityname".equals(parser.getName())){
	            		 if(moduleInfo != null){
	            			 String activityname = parser.nextText();  
	            			 moduleInfo.activityname = activityname;
	            		 }   
	            	 }else if("iconname".equals(parser.getName())){
	            		 if(moduleInfo != null){
	            			 String iconname = parser.nextText();  
	            			 moduleInfo.iconname = iconname;
	            		 }
	            	 }
	            	 
	                 break;
	             case XmlPullParser.END_TAG:
	            	 if ("app".equals(parser.getName()))
	            	 {
	            		 if(moduleInfo != null){
	            			 mListModuleInfo.add(moduleInfo);  
	            			 // Clearing the entry stops later stray child tags from changing an
	            			 // entry already in the list.
	            			 moduleInfo = null;
	            		 }
	            	 }
			         break;
			     default:
			    	 break;
			     }
				eventType = parser.next();
			}
			// Set only when the whole document parsed; after an exception list stays null.
			list = mListModuleInfo;
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
}
