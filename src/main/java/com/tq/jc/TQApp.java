/*
 * Application-wide holder that creates one data connection, starts it, and builds every page model
 * on top of it in onCreate, so activities fetch the same shared instances through the getters. It
 * also keeps the race number selected across pages and the UI and connection-listener callbacks
 * that the main activity registers. It also holds two character converters between Big5 and GB2312
 * text.
 */
package com.tq.jc;

import android.app.Application;

import data.IConnListener;
import data.IData;
import data.TQData;

import misc.IApp;
import misc.ITimer;
import misc.IUI;
import misc.TQBig5ToGB;
import misc.TQGB2Big5;
import misc.TQMisc;

import model.DoublePassModel;
import model.DoubleWinModel;
import model.QModel;
import model.QPModel;
import model.RaceModel;
import model.ResultModel;
import model.SixCurrentModel;
import model.SixHistModel;
import model.WPModel;

public class TQApp extends Application implements IApp   {
	private IData idata;
	private IUI iui;
	TQJockey mainActivity;
	WPModel wpModel;
	QModel qModel;
	QPModel qpModel;
	RaceModel q_qpModel;
	ResultModel resultModel;
	DoublePassModel doublePassModel;
	DoubleWinModel doubleWinModel;
	SixHistModel sixHistModel;
	SixCurrentModel currentModel;
	private TQBig5ToGB big5ToGB = null; 
	private TQGB2Big5 gb2Big5 = null;
	
	public final static String ACTION_LANG = "com.tq.lang";
	IConnListener icl;
	/**
	 * Race number shared across pages; it starts at 1 and changes only through updateRace.
	 */
	int globalRace = 1;
	public static String LOG_TAG = TQApp.class.getSimpleName();
	@Override
	public void onCreate() {
	    super.onCreate();
	   
		// The data source is started before any model is built, and each model receives this same
		// instance; WPModel and DoubleWinModel also get the app itself.
		idata = new TQData(this,this);
		idata.start();
		wpModel = new WPModel(this,idata);
		qModel = new QModel(idata);
		qpModel = new QPModel(idata);
		q_qpModel = new RaceModel(idata);
		
		doublePassModel = new DoublePassModel(idata);
		doubleWinModel = new DoubleWinModel(this,idata);
		resultModel = new ResultModel(idata);
		sixHistModel = new SixHistModel(idata);
		currentModel = new SixCurrentModel(idata);
		
		// The Big5-to-GB converter needs its table loaded from this context before big5ToGB can
		// convert anything.
		big5ToGB = new TQBig5ToGB();
		big5ToGB.readConvertedTbl(this);
		gb2Big5 = TQGB2Big5.getInstance(this);
		
	}
	public void processLang() {

	}
	public void destroy() {

	}

	public void updateRace(int r) {
		globalRace = r; 
	}
	public int getRace() {
		return globalRace; 
	}
	public WPModel getWPModel(){
		return wpModel;
	}
	public QModel getQModel(){
		return qModel;
	}
	public QPModel getQPModel(){
		return qpModel;
	}
    public ResultModel getResultModel() {
    	return resultModel;
    }
    public RaceModel getRaceModel() {
    	return q_qpModel;
    }
    public DoublePassModel getDoublePassModel() {
    	return doublePassModel;
    }
    public DoubleWinModel getDoubleWinModel() {
    	return doubleWinModel;
    }
    public SixHistModel getSixHistModel() {
    	return sixHistModel;
    }
    public SixCurrentModel getSixCurrentModel() {
    	return currentModel;
    }

    private byte[] big5ToGB(byte[] byteBig5,final int offset, final int len) {
	return big5ToGB.big5ToGB(byteBig5, offset, len);
    }

    /**
     * Round trip: the text is encoded as Big5 bytes, mapped through the loaded table, then decoded
     * as GB2312; if any step throws, the error is logged and the input string is returned
     * unchanged.
     */
    public String big5ToGB(String big5) {
	try {
	    byte[]tmp = big5.getBytes("Big5");
	    byte[]byteGB = big5ToGB(tmp, 0, tmp.length);
	    big5 = new String(byteGB, "GB2312");
	}catch (final Exception ex) {
		TQMisc.debugEx("big5ToGB" + big5+ ex.toString());
	}
		return big5; 
	}
	/**
	 * Unlike big5ToGB, a failed conversion here yields an empty string rather than the input.
	 */
	public String gbToBig5(String gb)
	{
		String outStr="";
		
		try
		{
	        outStr= new String(gb2Big5.gb2big5(gb),"Big5");
		}catch(Exception e){}
		 return outStr;
	}

	
	public IData getIData() {
		return idata; 
	}
	@Override
	public void addITimer(ITimer tim) {
	}
	public void setMainActivity(TQJockey jc) {
		mainActivity = jc;
	}
	public TQJockey getMainActivity() {
		return mainActivity;
	}
	
	public void setIUI(IUI ui) { 
		iui = ui;
	}
	public void setIConListener(IConnListener ic) { 
		icl = ic;
	}
	
	@Override
	public IUI getIUI() {
		return iui;
	}
	public IConnListener getIConListener() {
		return icl;
	}
}
