/*
 * Shows bed-and-bike and movelo points near a location: generateRequest asks a fixed endpoint for
 * up to 500 objects of the classes enabled by setVisibility, and onContentUpdate relabels incoming
 * hotel and cycle-hire entries, dropping those whose flag is off. Both flags start false.
 */
package com.ixvatro.NVBWCyclePlanner;

import android.content.Context;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

public class NVBWSpecialPoiSurroundingPointsLayer extends SurroundingPointsLayer {

	public NVBWSpecialPoiSurroundingPointsLayer(Context context, MapConfiguration mapConfig, int tooltipStyleID) {
		super(context, mapConfig, "55:92", null, tooltipStyleID, false);
		this.showStops=false;
		
		// Neither the points nor the layer show below zoom level 13.
		minZoomlevelToShowPOIs=13;	
		minZoomlevelToShow=13;
	}


	@Override
	protected CoordRequest generateRequest(Odv location, int radius) {
		// Rebuilt on every request from the current flags: movelo alone gives "92:", both give
		// "92:55", and neither gives an empty string.
		this.poiDrawClasses="";
		if(movelo)
			this.poiDrawClasses+="92:";
		if(bedAndBike)
			this.poiDrawClasses+="55";
		CoordRequest request = new CoordRequest(location, radius ,this,this.getContext());
		AppConfig.EfaConfig efa= AppConfig.getInstance().new EfaConfig();
		efa.CoordRequest_BaseUrl = "http://www1.routeplanner.example/bikeUltra";
		request.setEfa(efa);
		request.setMaxObjectNum(500);
		request.setLiveListener(this);
		return request;
	}

	private boolean bedAndBike;
	private boolean movelo;
	public void setVisibility(boolean bedAndBike, boolean movelo){		
		this.bedAndBike=bedAndBike;
		this.movelo=movelo;
	}


	@Override
	public void onContentUpdate(Object handle, Object data) {
		
		if (data instanceof Odv) {
			Odv source = (Odv) data;
			source=source.copy();
			// Hotel entries appear only while bedAndBike is on, relabelled with the bed-and-bike
			// class and icon; the cycle-hire check below works the same way for movelo.
			if(source.getAttributes().containsKey("POI_DRAW_CLASS") && source.getAttributes().get("POI_DRAW_CLASS").equals("PoiHotel")){
				if(!bedAndBike)
					return;
				else{
					source.getAttributes().put("POI_DRAW_CLASS", "PoiBedAndBike");
					source.setIcon(ImageHelper.getBitmap(this.getContext(), "poi_poibedandbike"));
				}
			
			}
			if(source.getAttributes().containsKey("POI_DRAW_CLASS") && source.getAttributes().get("POI_DRAW_CLASS").equals("PoiCycleHire")){
				if(!movelo)
					return;
				else{
					source.getAttributes().put("POI_DRAW_CLASS", "PoiMovelo");
					source.setIcon(ImageHelper.getBitmap(this.getContext(), "poi_poimovelo"));
				}
			
			}
			// Data that is not an Odv is never passed on.
			super.onContentUpdate(handle, source);
		}
		
	}
	
	

}
