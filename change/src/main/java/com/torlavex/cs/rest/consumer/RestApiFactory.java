/*
 * Holds a single, lazily created pair of REST API implementations. One is RestApi1, wired with V1
 * renaming and PropertyExpander1; the other is RestApi2, wired with V2 renaming, PropertyExpander2
 * and a ShapeService. Both share one RestQueryUtil and the CommonApi from ServiceLocator.
 */
package com.torlavex.cs.rest.consumer;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.rest.PropertyExpander1;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.SynergyQueryGen;
import com.torlavex.cs.rest.controller.ShapeService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

@Version("%full_filespec: RestApiFactory.java,1:java:W#1 %")
public class RestApiFactory {

	private RestApi1 restApi1;
	private RestApi2 restApi2;	 
	/**
	 * Filled on the first getInstance call and reused afterwards.
	 */
	private static RestApiFactory factory;
		
	/**
	 * Each version gets its own converter and sifter, built from the matching RenameProperties
	 * constant.
	 */
	private RestApiFactory(){
		RestConverter converter1 = new RestConverter(RenameProperties.V1); 
		PropertySifter sifter1 = new PropertySifter(RenameProperties.V1,new PropertyExpander1());
		
		RestConverter converter2 = new RestConverter(RenameProperties.V2); 
		PropertySifter sifter2 = new PropertySifter(RenameProperties.V2,new PropertyExpander2());
		ShapeService shapeService  = new ShapeService();
		RestQueryUtil queryUtil = new RestQueryUtil(new SynergyQueryGen(), PTUtility.getSystemData());
		CommonApi api = ServiceLocator.commonApi();
		RestApi1 restApi1 = new RestApi1(queryUtil, api, converter1, sifter1);
		RestApi2 restApi2 = new RestApi2(queryUtil, api, converter2, sifter2, shapeService);
		this.restApi1 = restApi1;
		this.restApi2 = restApi2;
	}
	
	/**
	 * Builds the factory the first time it is called; later calls return the same object and the
	 * same two API instances.
	 */
	public static RestApiFactory getInstance(){
		if(factory == null){
			factory = new RestApiFactory();
		}
		return factory;
	}
	
	public RestApi1 restApiV1(){
		return  this.restApi1;
	}
	
	public RestApi2 restApiV2(){
		return  this.restApi2;
	}
}
