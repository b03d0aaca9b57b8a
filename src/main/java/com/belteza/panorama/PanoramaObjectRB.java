package com.belteza.panorama;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

///This class is used to add language keys to the language strings required in this bundle at run time
public class PanoramaObjectRB extends DataObjectRB
{	
	/**
	 * Built on first request and shared by every instance, since it is static; it is filled in a local
	 * of the same name and only then published, so no other thread sees it half filled.
	 */
	static private volatile Object[][] results = null;
	
	//Override the object array including strings in the language file this object requires
	@Override
	protected Object[][] getContents()
	{
		if(results==null)
		{
			final Object [][]dataArray = super.getContents();
			
			// Four rows are added for this bundle's properties after the inherited rows, which are
			// copied unchanged.
			final Object[][] results = new Object[dataArray.length+4][2];
			
			for(int i=0;i<dataArray.length;i++)
				for(int t=0;t<dataArray[i].length;t++)
					results[i][t] = dataArray[i][t];
			
			// Keys must match the property names registered in PanoramaBeanInfo for their labels
			// to show.
			results[dataArray.length][0] = "panoType";
			results[dataArray.length][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"type");
			
			results[dataArray.length+1][0] = "perspectiveRatio";
			results[dataArray.length+1][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"ratio");
			
			results[dataArray.length+2][0] = "radius";
			results[dataArray.length+2][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"radius");
			
			results[dataArray.length+3][0] = "verticalOffset";
			results[dataArray.length+3][1] = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"offset");
			
			PanoramaObjectRB.results = results;
		}
		return results;
	}
}
