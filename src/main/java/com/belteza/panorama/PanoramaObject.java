/*
 * Keeps a panorama image as a scene object, drawn around its location as a textured sphere or
 * cylinder. Each setter takes a history snapshot, stores the value, repeats it on other selected
 * PanoramaObjects when peer notification is on, and fires a property change. render compares the
 * eye with the eye view position: within 0.1 it loads the first resource as a texture and draws
 * filled; otherwise it frees the texture and draws a coarse outline, filled in the pick colour
 * when picking. toDBNode and fromDBNode save and restore projection, ratio, radius and offset, and
 * the bean info exposes them in the property sheet.
 */
package com.belteza.panorama;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.glu.gl2.GLUgl2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class PanoramaObject extends DataObject
{
	private Texture texture;
	/**
	 * One GLU helper and one quadric serve every instance; the quadric is made on the first render
	 * because it needs a live GL context.
	 */
	private static final GLUgl2 glu = new GLUgl2();
	private static GLUquadric quadric;
	/**
	 * setRadius never lets this fall below 0.5.
	 */
	private double radius = 3.0;
	/**
	 * Kept in step with radius by setRadius and fromDBNode. With radius 3.0 this is about 18.85.
	 */
	private double circumfrence = (Math.PI)*(radius*2.0);
	/**
	 * Holds the untranslated constant, while getPanoType and the editor deal only in translated
	 * names.
	 */
	private String panoType = SPHERICAL;
	private static final String CYLINDER = "Cylinder";
	private static final String SPHERICAL = "Spherical";
	/**
	 * Cylinder length is circumference times this ratio; radius 3 and ratio 0.5 give about 9.42
	 * units, from z -4.71 to 4.71.
	 */
	private double perspectiveRatio = 1.0;
	private double verticalOffset = 0;
	private boolean rebuildTexture = false;
	/**
	 * Cleared once the ratio is taken from the image's height/width on the first texture load, and by
	 * fromDBNode so a loaded ratio is kept.
	 */
	private boolean extractMetaData = true;
	
	public PanoramaObject(BundleContext context, String name, File resourceFile, Vec4 location)
	{
		super(context, new ImageIcon(PanoramaObject.class.getClassLoader().getResource("icons/panorama.png")), true, true, true, true);
		
		this.name = name;
	
		setLocationAsVec4(location);
		
		// With no resource file, render never loads a texture and the object draws untextured.
		if(resourceFile!=null)
			this.resources.add(new DBResource(resourceFile.toURI()));
		
		new BeanBinder(this, sheet, new PanoramaBeanInfo());
	}
	
	public static String getXMLTag()
	{
		return "Panorama";
	}
	
	public void setVerticalOffset(double offset)
    {
    	historySnapshot();
    	
    	boolean moveEye=false;
    	// Tested before the offset changes, so it tells whether the camera sat at the old eye
    	// position and should follow to the new one.
    	if(RenderSettings.camera.eye.distanceTo3(this.getEyeViewPosition())<0.1)
    		moveEye=true;
    	
    	this.verticalOffset = offset;
    	
    	//Do the same for selected peers
    	if(getNotifySelectedPeers())
	    	for(final DataObject object : selectedObjects)
	        	if(!object.equals(this) && object instanceof PanoramaObject)
	        		((PanoramaObject)object).setVerticalOffset(offset);
    	
    	if(moveEye)
    	{
    		// The camera moves to the new eye position, looking at the layout centre and keeping
    		// its up vector.
    		RenderSettings.alignView(this.getEyeViewPosition(), LocationHelper.getCenterPositionAsVector(), RenderSettings.camera.up);
    		LayoutHelper.forceRedraw();
    	}
    	
        firePropertyChanged(); //inform viewers of possible changes
    }
    
    public double getVerticalOffset()
    {
    	return this.verticalOffset;
    }
	
	public void setPanoType(String type)
	{
		historySnapshot();
		
		// Any text matching no supported language's translation of "cylinder", ignoring case,
		// leaves the type spherical.
		this.panoType = SPHERICAL;
		
		for(Locale l : Language.getSupportedLanguages())
			if(type.equalsIgnoreCase(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "cylinder", l)))
			{
				this.panoType = CYLINDER;
				break;
			}
		
		// The next render reloads the texture from the resource file for the new projection.
		this.rebuildTexture = true;
		
		//Do the same for selected peers
    	if(getNotifySelectedPeers())
	    	for(final DataObject object : selectedObjects)
	        	if(!object.equals(this) && object instanceof PanoramaObject)
	        		((PanoramaObject)object).setPanoType(this.panoType);
		
		firePropertyChanged();
	}
	
	public String getPanoType()
	{
		if(this.panoType.equals(CYLINDER))
			return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "cylinder");
		
		return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "spherical");
	}
	
	public void setPerspectiveRatio(double ratio)
	{
		historySnapshot();
		this.perspectiveRatio = ratio;
		
		//Do the same for selected peers
    	if(getNotifySelectedPeers())
	    	for(final DataObject object : selectedObjects)
	        	if(!object.equals(this) && object instanceof PanoramaObject)
	        		((PanoramaObject)object).setPerspectiveRatio(ratio);
    	
		firePropertyChanged();
	}
	
	public double getPerspectiveRatio()
	{
		return this.perspectiveRatio;
	}
	
	public Vec4 getEyeViewPosition()
	{
		// Location shifted along the camera's rotate-up vector by the offset; an offset of 1.5
		// puts the eye 1.5 units along that vector.
		return this.getLocationAsVec4().add3(RenderSettings.camera.getRotateUpVector().multiply3(this.verticalOffset));
	}
	
	public void setRadius(double radius)
	{
		// The snapshot is taken only for a changed value, and before clamping, so asking for 0.2
		// while at 0.5 still records one.
		if(radius!=this.radius)
			historySnapshot();
		
		if(radius<0.5)
			radius=0.5;
		
		this.radius = radius;
		// Recomputed with the clamped radius; radius 2 gives about 12.57.
		this.circumfrence = (Math.PI)*(radius*2.0);
		
		//Do the same for selected peers
    	if(getNotifySelectedPeers())
	    	for(final DataObject object : selectedObjects)
	        	if(!object.equals(this) && object instanceof PanoramaObject)
	        		((PanoramaObject)object).setRadius(radius);
    	
		firePropertyChanged();
	}
	
	public double getRadius()
	{
		return this.radius;
	}
	
	private boolean isSpherical()
	{
		return this.panoType.equals(SPHERICAL);
	}
	
	@Override
	public void render(GL2 gl, Vec4 eyePos, boolean pick)
	{
		this.preRender(gl);
		
		if(quadric==null)
		{
			quadric = glu.gluNewQuadric();
			glu.gluQuadricTexture(quadric, true);
			glu.gluQuadricNormals(quadric, GLU.GLU_SMOOTH);
		}
		
		int renderDetail = 80;
		
		// Only an eye within 0.1 of the eye view position counts as inside the panorama and gets
		// the textured, detailed surface.
		if(eyePos.distanceTo3(this.getEyeViewPosition())<0.1)
		{
			gl.glDisable(GL2.GL_LIGHTING);
			if(pick)
				gl.glDepthMask(false);
			
			
			glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
			
			if((this.texture==null || this.rebuildTexture) && !resources.isEmpty())
			{
				// Until resources are downloaded, each frame only requests the download and draws
				// untextured.
				if(!this.resourcesDownloaded)
					//Ask the system to download our file resources
					this.downloadResources();
				else
				{
					try
					{					
						final FileInputStream fis = new FileInputStream(this.resources.get(0).getFile());
						
						// The texture left by a projection change is freed before its reload.
						if(this.texture!=null)
							this.texture.destroy(gl);
						
						try
						{
							this.texture = TextureIO.newTexture(fis, false, "");
						}
						finally
						{
							fis.close(); //free up resource, also when decoding fails
						}
						
						//Find appropriate perspective ratio if this is the first time the texture was rendered
						if(this.extractMetaData)
						{
							// Ratio is height over width; a 4000 by 2000 image gives 0.5.
							this.perspectiveRatio = ((double)this.texture.getHeight())/this.texture.getWidth();
							this.extractMetaData = false;
						}
						// Cleared only after a load succeeds; on an exception the stack trace is
						// printed and the load is tried again on a later frame.
						this.rebuildTexture=false;
					}
					catch(Exception e){e.printStackTrace();}
				}
			}
			
			
			if(this.texture!=null)
			{
				this.texture.enable(gl);
				this.texture.bind(gl);		
			}
		}
		else
		{
			if(this.texture!=null)
			{
				// Leaving the panorama frees the GPU texture, and re-entering reloads it from the
				// file while keeping the ratio already found.
				this.texture.destroy(gl);
				this.texture = null;
			}
			
			// Outside, the surface is tessellated into 25 slices and stacks instead of 80.
			renderDetail = 25;
			//Draw a wireframe outline when the eye is not inside the panorama
			if(pick)
				glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
			else
				glu.gluQuadricDrawStyle(quadric, GLU.GLU_LINE);
		}
		
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		
		
		// Geometry is placed relative to the eye, so the modelview matrix is expected to have the
		// eye at the origin.
		final Vec4 cartPos = this.getLocationAsVec4().subtract3(eyePos);
		gl.glTranslated(cartPos.x, cartPos.y, cartPos.z);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); //white
		
		
		//Set colour when no texture (eg. pick/layout mode)
		if(this.texture==null)
		{
			if(!pick)
			{
				gl.glColor3f(.2f, .75f, .2f);
				// Untextured outlines are green, or orange while this object is the picked one.
				if(BeltezaPickUtil.getPickedObject()==this)
				{
					Color c = Color.ORANGE;
					gl.glColor3ub((byte)c.getRed(),(byte)c.getGreen(),(byte) c.getBlue());
				}
			}
			else
			{
				Color c = BeltezaPickUtil.getPickColour();				
				// Registering the unique pick colour lets a colour read back from the pick pass
				// map to this object.
				BeltezaPickUtil.addToPickList(c.getRGB(), this);
				gl.glColor3ub((byte)c.getRed(),(byte)c.getGreen(),(byte) c.getBlue());
			}
		}
		
		//Rotate
		gl.glRotated(this.getRotationQuaternion().getAngle().degrees, this.getRotationQuaternion().getAxis().x, this.getRotationQuaternion().getAxis().y, this.getRotationQuaternion().getAxis().z);
		
		
		//Skip drawing when picking while the position tool is active
		if(!(positionToolActive && pick))
		{
			if(isSpherical())
			{
				//Create texture matrix to map our texture from the back
				if(this.texture!=null)
				{
					// The texture matrix turns the image by 180 degrees about Y and shifts it one
					// unit so it reads correctly from inside the sphere, then flips it vertically
					// if the texture requires that.
					gl.glMatrixMode(GL2.GL_TEXTURE);
					gl.glPushMatrix();
					gl.glLoadIdentity();
					
					gl.glRotatef(180.0f, 0.0f, 1.0f, 0.0f); //Flip from inside to outside
					gl.glTranslatef(-1.0f, 0.0f, 0.0f);
					
					if (this.texture.getMustFlipVertically())
					{
						gl.glRotatef(180.0f, 1.0f, 0.0f, 0.0f);
						gl.glTranslatef(0.0f, -1.0f, 0.0f);
					}
				}
				
				// The mode returns to modelview before drawing, so only texture coordinates, not
				// geometry, are transformed.
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				glu.gluSphere(quadric, radius, renderDetail, renderDetail);
				
				if(this.texture!=null)
				{
					gl.glMatrixMode(GL2.GL_TEXTURE);
					gl.glPopMatrix(); 
				}
				
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
			else
			{
				//Create texture matrix for the cylinder
				if(this.texture!=null)
				{
					gl.glMatrixMode(GL2.GL_TEXTURE);
					gl.glPushMatrix();
					gl.glLoadIdentity();
					
					if (this.texture.getMustFlipVertically())
					{
						gl.glRotatef(180.0f, 1.0f, 0.0f, 0.0f);
						gl.glTranslatef(0.0f, -1.0f, 0.0f);
					}
				}
				
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				
				// a and b are the cylinder's end points, half its length either side of the origin
				// along Z.
				final Vec4 a = Vec4.UNIT_Z.multiply3(((circumfrence)*perspectiveRatio)/2.0);
				final Vec4 b = Vec4.UNIT_Z.multiply3(((circumfrence)*perspectiveRatio)/2.0).getNegative3();
				renderCylinder(gl, (float)b.x, (float)b.y, (float)b.z, (float)a.x, (float)a.y, (float)a.z, (float)radius, renderDetail, quadric);
				
				if(this.texture!=null)
				{
					gl.glMatrixMode(GL2.GL_TEXTURE);
					gl.glPopMatrix();
					gl.glMatrixMode(GL2.GL_MODELVIEW);
				}
			}
		}
		
		
		//Do not disable texture if in pick mode
		if(!pick)
		{
			if(this.texture!=null)
				this.texture.disable(gl);
		}
		
		// Restores depth writes that pick mode turned off inside the panorama.
		gl.glDepthMask(true);
		gl.glPopMatrix();
		
		this.postRender(gl);
	}
	
	public double getDiameter()
	{
		return this.getRadius()*2.0;
	}
	
	@Override
	public DBNode toDBNode()
	{
		DBNode result = super.toDBNode();
		result.setTagID(getXMLTag());
		
		result.setProperty("Projection", this.panoType);
		// Numbers are stored as strings and read back with Double.parseDouble, so each property
		// must be present and numeric when loading.
		result.setProperty("Ratio", ""+this.perspectiveRatio);
		result.setProperty("Radius", ""+this.radius);
		result.setProperty("VerticalOffset", ""+this.verticalOffset);
		
		return result;
	}
	
	@Override
	public void fromDBNode(DBNode node)
	{
		super.fromDBNode(node);
		// Stops the first texture load from replacing the loaded ratio with the image's
		// proportions.
		this.extractMetaData=false;
		
		this.panoType = node.getProperty("Projection");
		this.perspectiveRatio = Double.parseDouble(node.getProperty("Ratio"));
		this.radius = Double.parseDouble(node.getProperty("Radius"));
		this.circumfrence = (Math.PI)*(radius*2.0);
		this.verticalOffset = Double.parseDouble(node.getProperty("VerticalOffset"));
	}
	
	/**
	 * Not static, because it fills the base properties through the enclosing object's
	 * populateBeanInfo.
	 */
	public class PanoramaBeanInfo extends BaseBeanInfo
	{		
		public PanoramaBeanInfo()
		{			
			super(PanoramaObject.class);
			
			//add default properties
			PanoramaObject.this.populateBeanInfo(this);
			
			addProperty("panoType").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"advanced")).setPropertyEditorClass(PanoEditor.class);
			addProperty("perspectiveRatio").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"advanced"));
			addProperty("radius").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"advanced"));
			addProperty("verticalOffset").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"advanced"));
		}
	}  
	
	public static class PanoEditor extends ComboBoxPropertyEditor
	{

		public PanoEditor()
		{
			super();			
			// Offers the translated names, which setPanoType maps back to a projection.
			final String[] availableValues = {Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"cylinder"), Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME,"spherical")};
			setAvailableValues(availableValues);			
		}		
	}

	private void renderCylinder(GL2 gl, float x1, float y1, float z1, float x2, float y2, float z2, float radius, int subdivisions, GLUquadric quadric)
	{
		// gluCylinder draws along +Z from the origin, so the segment direction is found and the Z
		// axis rotated onto it.
		float vx = x2-x1;
		float vy = y2-y1;
		float vz = z2-z1;
		
		// A zero vz would make the rotation axis below the zero vector, so it is nudged to a tiny
		// value.
		if(vz == 0)
		vz = .0001f;
		
		float v = (float) Math.sqrt( vx*vx + vy*vy + vz*vz );
		// Angle from +Z to the segment in degrees; for the Z-aligned segment here acos(1) is 0, so
		// no rotation is applied.
		float ax = 57.29578f*(float)Math.acos( vz/v );
		if ( vz < 0.0 )
		ax = -ax;
		// Rotation axis is perpendicular to both Z and the segment, scaled by vz.
		float rx = -vy*vz;
		float ry = vx*vz;
		
		gl.glPushMatrix();
		
		gl.glTranslatef( x1,y1,z1 );
		gl.glRotatef(ax, rx, ry, 0.0f);
		// Drawn as one stack over the full length v, with subdivisions slices around it.
		glu.gluCylinder(quadric, radius, radius, v, subdivisions, 1);
		
		gl.glPopMatrix();
	}
}
