/*
 * Starts the panorama bundle by creating a PanoramaTool from the bundle context and opening it,
 * and closes that tool when the bundle stops.
 */
package com.belteza.panorama;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public static final String LANGUAGE_FILE_NAME = "Panorama";

    private PanoramaTool tool;

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    @Override
	public void start(BundleContext context) throws Exception {
    	this.tool = new PanoramaTool(context);
    	this.tool.open();
    }
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
	public void stop(BundleContext context) throws Exception
    {
    	// The tool is null if start failed before creating it, so it is closed only when it
    	// exists.
    	if(this.tool!=null)
    		this.tool.close();
    }
}
