/*
 * Builds chart models with the BIRT chart engine from a ChartDataset (category or date keys, plus
 * one list of numbers per series title), renders each one as a PNG in a write directory, and
 * returns the bare file name (time-series charts) or an HTML img tag that points at it (all other
 * charts). The constructor fixes the font sizes, pixel size, target file and colour palette once.
 * Each create method then builds a chart through the shared title, legend, axis and label helpers,
 * colours its series definitions and passes the model to saveChartToFile, which opens the stream
 * that renderChart draws into. The file name is set only in the constructor, so every chart made
 * by one instance goes to the same path and replaces the previous one.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.Anchor;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.Direction;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.RiserType;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.InsetsImpl;
import org.eclipse.birt.chart.model.attribute.impl.JavaDateFormatSpecifierImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Label;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.DataSet;
import org.eclipse.birt.chart.model.data.DateTimeDataSet;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.DataFactoryImpl;
import org.eclipse.birt.chart.model.data.impl.NumberDataElementImpl;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.impl.AreaSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.chart.util.CDateTime;
import org.eclipse.birt.report.engine.api.EngineConfig;

public class ChartProvider {
	
	/**
	 * Constant names are lowercase because createTrendChart resolves them with valueOf, which
	 * needs the exact, case-sensitive name: "stacked_bar" works, "STACKED_BAR" throws
	 * IllegalArgumentException.
	 */
	enum TrendChartTypes { line, stacked_area, stacked_bar, vertical_bar };
	
	private static Logger log = Logger.getLogger(ChartProvider.class);
	
	private static final int DEFAULT_WIDTH 		 = 400;
	private static final int DEFAULT_HEIGHT	 	 = 400;
	private static final String IMAGE_EXTENSION  = ".png";
	
	private static final String fontName = "Sans-serif";
	/**
	 * The three font sizes are derived in the constructor from one user preference: title is one
	 * point larger and small is one point smaller than the label size.
	 */
	private int titleFontSize;
	private int labelFontSize;
	private int smallFontSize;
	private UserInfo userInfo;
	private String title;
	private int width;
	private int height;

	/**
	 * Joined to chartFileName by plain string concatenation in saveChartToFile, so it must already
	 * end with a path separator.
	 */
	private String writeDirectory;
	private String chartFileName;
	/**
	 * Palette decoded from system data in the constructor; applyColors gives entry i to the i-th
	 * series, and applyColorsForPieChart uses the whole list for pie slices.
	 */
	private Color[] colors;
	
	public static final String HIDDEN_SERIES = "HIDDEN_SERIES";

	/**
	 * Passes null for both directory and file name, so the constructor picks the user's files
	 * directory and a random ".png" name. Note the argument order is height then width.
	 */
	public ChartProvider(UserInfo userInfo, String title, int height, int width) {
		this(userInfo, title, height, width , null , null);
	}
	
	public ChartProvider(UserInfo userInfo, String title, int height, int width, String writeDirectory, String chartFileName)
	{
		this.userInfo = userInfo;
		this.title    = title;
		this.height   = height;
		this.width    = width;
		String fontSize = "user_fontsize";
		try{
			
			// A missing preference reaches Integer.parseInt as null and throws
			// NumberFormatException, so it falls back to 8 just like an unreachable directory
			// does.
			labelFontSize = Integer.parseInt((String)LdapCacheService.getUserPreferences(userInfo.getUser(), true, false).get(fontSize));
		}catch(NamingException ne){
			log.info("RDS is not availalbe and hence not able to fetch user specific font" );
			labelFontSize = 8;
		}catch(NumberFormatException nfe){
			log.info("User specific font value is not available in RDS");
			labelFontSize = 8;
		}
		// With the fallback of 8 this gives a title size of 9 and a small size of 7.
		titleFontSize = labelFontSize + 1;
		smallFontSize = labelFontSize -1;
		// Zero means "use the default", so new ChartProvider(u, t, 0, 0) renders a 400 by 400
		// chart.
		if (this.height == 0)
			this.height = DEFAULT_HEIGHT;
		if (this.width == 0)
			this.width = DEFAULT_WIDTH;
		
		if (this.title == null)
			this.title = "";
		
		if (writeDirectory == null)
			this.writeDirectory = PTUtility.getWsfilesDir(userInfo.getUser());
		else
			this.writeDirectory = writeDirectory;
			
		if (chartFileName == null)
			this.chartFileName = DbUtils.GetRandomFileName(userInfo.getUser()) + IMAGE_EXTENSION;
		else
			this.chartFileName = chartFileName;
		// Color.decode accepts forms such as "#RRGGBB", "0x..." or decimal, and it throws
		// NumberFormatException on any other entry, which aborts construction. Decoded colours are
		// fully opaque.
		String[] chartColorsArray = PTUtility.parseValuesMultiDelim( PTUtility.getSystemData().GetChartColors(), PTUtility.getSystemData().GetDelimiter());
		colors = new Color[chartColorsArray.length];
		for ( int i =0; i < chartColorsArray.length; i++){
			colors[i] =  Color.decode(chartColorsArray[i]);
		}
		
	}
	
	/**
	 * Every chart type routes to a method that returns an img tag. An unknown type string throws
	 * IllegalArgumentException from valueOf before the switch runs.
	 */
	public String createTrendChart(String type, ChartDataset<String, Number> dataset){
		TrendChartTypes chartType = TrendChartTypes.valueOf(type);
		switch (chartType) {
			case line:
				return createLineChart(dataset,true);
			case stacked_bar:
				return createStackedBarChart(dataset,true);
			case vertical_bar:
				return createBarChart(dataset,false,true);
			case stacked_area:
				return createStackedAreaChart(dataset,true);
		}
		// Reached only if the switch has no matching case; all four enum constants are handled
		// above.
		return "";
	}
	
	/**
	 * Unlike the other public builders, this returns only the file name, not an img tag. The date
	 * category axis is formatted with datePatterStr as a java.text.SimpleDateFormat-style pattern.
	 * The title is bold and no point markers are drawn.
	 */
	public String createTimeSeriesChart(ChartDataset<Date, Number> dataset, boolean isLegendVisible, String datePatterStr){
		
		ChartWithAxes chart = getChartWithAxes();
		setLineChartBasicProperties(chart, isLegendVisible, true);
		
		// Set the maximum size of a legend item to the 70% of chart viewport size 
		chart.getLegend().setMaxPercent(0.7);
		chart.getLegend().setEllipsis(0);

		Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
		Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
		  
		// Passing true makes the dotted vertical grid lines visible for time axes; category charts
		// pass false and keep only horizontal grid lines.
		setAxesStyles(xAxisPrimary, 0, true, yAxisPrimary);
		xAxisPrimary.setType(AxisType.DATE_TIME_LITERAL);
		xAxisPrimary.setFormatSpecifier(JavaDateFormatSpecifierImpl.create(datePatterStr));
		
		// if all the values in the data provider are null, the range is set to 0-1
		if ( checkForAllNullValues(dataset)){
			yAxisPrimary.getScale().setMin(NumberDataElementImpl.create(0));
			yAxisPrimary.getScale().setMax(NumberDataElementImpl.create(1));
		}
		
		List<LineSeries> orthogonalSeries = createOrthogonalNumberLineSeries(dataset, false);
		Series xSeries = getCategoryTimeSeries(dataset);
		SeriesDefinition seriesDefinition = SeriesDefinitionImpl.create();
		
		List<SeriesDefinition> xDefList = new ArrayList<SeriesDefinition>();
		// One series definition per series title, in the map's key order. That same order decides
		// which palette colour each series gets in applyColors.
		for (LineSeries orthogonalSerie : orthogonalSeries) {
			orthogonalSerie.setPaletteLineColor(true);
			SeriesDefinition sd = SeriesDefinitionImpl.create();
			sd.getSeries().add(orthogonalSerie);
			yAxisPrimary.getSeriesDefinitions().add(sd);
			xDefList.add(sd);
		}
		
		applyColors(xDefList);
		
		// The category (date) series goes on the base axis and the value series go on the
		// orthogonal axis; each value at index k is plotted against the date at index k.
		seriesDefinition.getSeries().add(xSeries);
		xAxisPrimary.getSeriesDefinitions().add(seriesDefinition);
		
		return saveChartToFile(chart);
	}

	/**
	 * Category labels are rotated 45 degrees so long names do not overlap. Each series shows point
	 * markers and value labels above its points.
	 */
	public String createLineChart(ChartDataset<String, Number> dataset, boolean isLegendVisible) {
		ChartWithAxes chart = getChartWithAxes();
		
		setLineChartBasicProperties(chart, isLegendVisible, false);
		
		Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
		Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
		setAxesStyles(xAxisPrimary, 45, false, yAxisPrimary);
			
		
		Series xSeries = SeriesImpl.create();
		xSeries.setDataSet(TextDataSetImpl.create(dataset.getCategory()));
		SeriesDefinition seriesDefinition = SeriesDefinitionImpl.create();

		List<LineSeries> orthogonalSeries = createOrthogonalNumberLineSeries(dataset, true);
		List<SeriesDefinition> xDefList = new ArrayList<SeriesDefinition>();
		for (LineSeries orthogonalSerie : orthogonalSeries) {
			orthogonalSerie.setPaletteLineColor(true);
			orthogonalSerie.setLabelPosition(Position.ABOVE_LITERAL);
			orthogonalSerie.getLabel().setVisible(true);
			setLabelStyles(orthogonalSerie.getLabel(), 0 );
		
			SeriesDefinition sd = SeriesDefinitionImpl.create();
			sd.getSeries().add(orthogonalSerie);
			yAxisPrimary.getSeriesDefinitions().add(sd);
			xDefList.add(sd);
		}
		
		applyColors(xDefList);
		
		seriesDefinition.getSeries().add(xSeries);
		xAxisPrimary.getSeriesDefinitions().add(seriesDefinition);
		
		return createChartImgTag(saveChartToFile(chart));
	}
	
	/**
	 * Only the first series in the dataset is plotted. Each category label is suffixed with its
	 * share of the total, for example "North (25%)".
	 */
	public String createPieChart(ChartDataset<String, Number> dataset){
		ChartWithoutAxes chart = ChartWithoutAxesImpl.create();
		applyLegendStyleForPieCharts(chart);
		applyTitleStyle(chart,false);
		setPieChartStyle(chart);
 		// Sets the pie chart's minimum-slice setting to 1.
 		chart.setMinSlice(1);
		
		DataSet dataSet = createPieCategoryDataset(dataset);
		SeriesDefinition sd = getCategorySeriesDefinition(dataSet);
		chart.getSeriesDefinitions().add(sd);

		// The values come from the same first series that createPieCategoryDataset used for the
		// percentages, so labels and slices line up by index.
		PieSeries series = (PieSeries) PieSeriesImpl.create();
		series.setDataSet(createSingleOrthogonalNumberDataSet(dataset));
	    // A rotation of 90 sets where the first slice starts; an explosion of 0 keeps all slices
	    // joined.
	    series.setRotation(90);
	    series.setExplosion(0);
		series.getLeaderLineAttributes().setColor(ColorDefinitionImpl.GREY());
		series.getLabel().getCaption().getFont().setSize(smallFontSize);
		series.getLabel().getCaption().getFont().setName(fontName);
		series.getLabel().getOutline().setVisible(true);
		series.getLabel().getOutline().setColor(ColorDefinitionImpl.GREY());
		series.getLabel().setBackground(ColorDefinitionImpl.WHITE());
		
		SeriesDefinition seriesDef = SeriesDefinitionImpl.create();
		seriesDef.getSeries().add(series);	
		
		// The value series is nested under the category definition, which is why the palette for
		// the slices is set on sd and not on seriesDef.
		sd.getSeriesDefinitions().add(seriesDef);
	
		applyColorsForPieChart(sd);

		return createChartImgTag(saveChartToFile(chart));
		
	}
	
	/**
	 * Horizontal bars keep their value labels inside the bar, as set by createBarSeries. Vertical
	 * bars move them outside, above the bar.
	 */
	public String createBarChart(ChartDataset<String, Number> dataset, boolean isHorizontal, boolean isLegendVisible){
		ChartWithAxes chart = getChartWithAxes();
		if (isLegendVisible)
			applyLegendStyles(chart.getLegend());
		else
			chart.getLegend().setVisible(false);
		
		if (isHorizontal)
			chart.setOrientation(Orientation.HORIZONTAL_LITERAL);
		
		applyTitleStyle(chart,false);

	    Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
		Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
		setAxesStyles(xAxisPrimary, 45, false, yAxisPrimary);
		
		DataSet xSeries = TextDataSetImpl.create(dataset.getCategory());
		SeriesDefinition seriesDef = getCategorySeriesDefinition(xSeries);
		List<SeriesDefinition> xDefList = new ArrayList<SeriesDefinition>();
		// One bar series per series title, so several titles produce grouped bars at each
		// category.
		for (String seriesTitle : dataset.getValues().keySet()){
			BarSeries barSeries = createBarSeries(seriesTitle, dataset.getValues().get(seriesTitle));
			SeriesDefinition sd = SeriesDefinitionImpl.create();
			if (!isHorizontal)
				barSeries.setLabelPosition(Position.OUTSIDE_LITERAL);
			sd.getSeries().add(barSeries);
			yAxisPrimary.getSeriesDefinitions().add(sd);
			xDefList.add(sd);
		}
		
		applyColors(xDefList);
		
		xAxisPrimary.getSeriesDefinitions().add(seriesDef);
		
		return createChartImgTag(saveChartToFile(chart));	
	}
	
	
	/**
	 * Same layout as createBarChart, but each series is stacked, so at a given category the bars
	 * add up in series key order.
	 */
	public String createStackedBarChart(ChartDataset<String, Number> dataset, boolean isLegendVisible){
		ChartWithAxes chart = getChartWithAxes();
		if (isLegendVisible)
			applyLegendStyles(chart.getLegend());
		else
			chart.getLegend().setVisible(false);
		applyTitleStyle(chart, false);
	    Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
		Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
		setAxesStyles(xAxisPrimary, 45, false, yAxisPrimary);
		DataSet xSeries = TextDataSetImpl.create(dataset.getCategory());
		SeriesDefinition seriesDef = getCategorySeriesDefinition(xSeries);

        List<SeriesDefinition> xDefList = new ArrayList<SeriesDefinition>();
		for (String seriesTitle : dataset.getValues().keySet()){
			BarSeries barSeries = createBarSeries(seriesTitle, dataset.getValues().get(seriesTitle));
			barSeries.setStacked(true);
			SeriesDefinition sd = SeriesDefinitionImpl.create();
			sd.getSeries().add(barSeries);
			yAxisPrimary.getSeriesDefinitions().add(sd);
			xDefList.add(sd);
		}
		
		applyColors(xDefList);
		xAxisPrimary.getSeriesDefinitions().add(seriesDef);
		return createChartImgTag(saveChartToFile(chart));	
	}
	
	/**
	 * Each series is stacked on the previous one, so the top edge at a category is the running
	 * total of all series at that index.
	 */
	public String createStackedAreaChart(ChartDataset<String, Number> dataset, boolean isLegendVisible){
		ChartWithAxes chart = getChartWithAxes();
		if (isLegendVisible)
			applyLegendStyles(chart.getLegend());
		else
			chart.getLegend().setVisible(false);

		applyTitleStyle(chart, false);
		
		Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
		Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
		setAxesStyles(xAxisPrimary, 45, false, yAxisPrimary);

		DataSet xSeries = TextDataSetImpl.create(dataset.getCategory());
		SeriesDefinition seriesDef = getCategorySeriesDefinition(xSeries);

        List<SeriesDefinition> xDefList = new ArrayList<SeriesDefinition>();
		for (String seriesTitle : dataset.getValues().keySet()){
			AreaSeries areaSeries = createAreaSeries(seriesTitle, dataset.getValues().get(seriesTitle));
			areaSeries.setStacked(true);
			SeriesDefinition sd = SeriesDefinitionImpl.create();
			sd.getSeries().add(areaSeries);
			yAxisPrimary.getSeriesDefinitions().add(sd);
			xDefList.add(sd);
		}
		
		applyColors(xDefList);
		xAxisPrimary.getSeriesDefinitions().add(seriesDef);
		return createChartImgTag(saveChartToFile(chart));	
	}

	/**
	 * Used only for line and time-series charts; bar and area charts set their legend and title
	 * directly.
	 */
	private void setLineChartBasicProperties(ChartWithAxes chart,
			boolean isLegendVisible, boolean isTitleBold) {
		applyTitleStyle(chart, isTitleBold);
		applyLegendStyleForLineCharts(chart, isLegendVisible);
	}
	
	private ChartWithAxes getChartWithAxes() {
		ChartWithAxes chart = ChartWithAxesImpl.create();
		//  Set background
		chart.getBlock().setBackground(ColorDefinitionImpl.WHITE());
		chart.getPlot().getClientArea().getOutline().setVisible(true);
		// Leaves a 5-unit bottom inset in the plot, below the rotated axis labels.
		chart.getPlot().getInsets().set(0, 0, 5, 0);
		return chart;
	}

	/**
	 * Wraps a category or date data set in a plain Series inside its own definition, ready to
	 * attach to the base axis or, for pies, to the chart itself.
	 */
	private SeriesDefinition getCategorySeriesDefinition(DataSet xSeries) {
		Series seCategory = SeriesImpl.create();
		seCategory.setDataSet(xSeries);
		SeriesDefinition sd = SeriesDefinitionImpl.create();
		sd.getSeries().add(seCategory);
		return sd;
	}

	/**
	 * Finds the first series by iterating the key set and stopping at once. With no series at all,
	 * orthogonalValues stays null and the sum loop throws NullPointerException; a null entry in
	 * the values throws too.
	 */
	private DataSet createPieCategoryDataset(
			ChartDataset<String, Number> dataset) {
			
		List<Number> orthogonalValues = null;
		
		for (String seriesTitle: dataset.getValues().keySet()){
			orthogonalValues = dataset.getValues().get(seriesTitle);
			break;
		}
		
		double sum = 0;
		for (Number orthogonalValue: orthogonalValues)
			sum = sum + orthogonalValue.doubleValue();
		
		List<Integer> orthogonalValuesPercentage = Generic.arrayList();
		// The int cast truncates: values 1, 1, 1 give a sum of 3 and 33% each, so the labels total
		// 99%. If every value is 0, 0/0 is NaN, which casts to 0 and shows as "0%".
		for (Number orthogonalValue: orthogonalValues)
			orthogonalValuesPercentage.add((int)((orthogonalValue.doubleValue()/sum) * 100));
		
		List<String> categories = Generic.arrayList();
		
		// Indexed by category position, so the first series must have at least as many values as
		// there are categories, or get(i) throws IndexOutOfBoundsException.
		for (int i=0; i < dataset.getCategory().size(); i++){
			String category = dataset.getCategory().get(i);
			categories.add(category + " (" + orthogonalValuesPercentage.get(i) + "%)" );
		}
		
		return TextDataSetImpl.create(categories);
	}

	
	/**
	 * The title becomes the series identifier, which the legend shows. Value labels are visible
	 * and sit inside each bar unless the caller changes the position.
	 */
	private BarSeries createBarSeries(String title, List<Number> values) {
		NumberDataSet series1Values = NumberDataSetImpl.create(values);
		BarSeries serie = (BarSeries) BarSeriesImpl.create();
		serie.setSeriesIdentifier(title);
		serie.setDataSet(series1Values);
	    serie.setRiserOutline(null);
	    serie.setRiser(RiserType.RECTANGLE_LITERAL);
	    serie.setLabelPosition(Position.INSIDE_LITERAL);
		serie.getLabel().setVisible(true);
		setLabelStyles(serie.getLabel(), 0);
		return serie;
	}
	
	private AreaSeries createAreaSeries(String title, List<Number> values) {
		NumberDataSet series1Values = NumberDataSetImpl.create(values);
		AreaSeries serie = (AreaSeries) AreaSeriesImpl.create();
		serie.setSeriesIdentifier(title);
		// Hides the outline, so only the filled area is drawn.
		serie.getLineAttributes().setVisible(false);
		serie.setDataSet(series1Values);
	    return serie;
	}
	
	private void setPieChartStyle(ChartWithoutAxes chart) {
		chart.getBlock().setBackground(ColorDefinitionImpl.WHITE());
		chart.getBlock().setInsets(InsetsImpl.create(0, 3.5, 5, 3.5));
		
		// The 35-unit plot insets and 15-unit client-area insets leave room around the pie for the
		// leader lines and the outlined slice labels.
		chart.getPlot().setInsets(InsetsImpl.create(35, 35, 35, 35));
		chart.getPlot().getOutline().setVisible(true);
		chart.getPlot().getOutline().setColor(ColorDefinitionImpl.GREY());
		chart.getPlot().getClientArea().setInsets(InsetsImpl.create(15, 15, 15, 15));
	}
	

	/**
	 * Returns true for a dataset with no series, or one whose every value is null. The break only
	 * leaves the inner loop, but once a non-null value is seen the flag stays false.
	 */
	private boolean checkForAllNullValues(ChartDataset<?, Number> dataset) {
		boolean allNull = true;
		for (String seriesTitle: dataset.getValues().keySet()){
			List<Number> orthogonalValues = dataset.getValues().get(seriesTitle);
			for (Number no: orthogonalValues){
				if (no != null){
					allNull = false;
					break;
				}
				
			}
		}
		return allNull;
	}
	
	
	/**
	 * forceMinorAxis in fact switches the base axis's major grid lines on or off. The value axis
	 * always shows dotted major grid lines, and its labels are never rotated.
	 */
	private void setAxesStyles(Axis axis, double rotation, boolean forceMinorAxis, Axis yAxisPrimary) {
		setLabelStyles(axis.getLabel(), rotation );
		setLabelStyles(yAxisPrimary.getLabel(), 0);
		
		axis.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL);
		axis.getMajorGrid().getLineAttributes().setVisible(forceMinorAxis);
		axis.getMajorGrid().setTickStyle(TickStyle.BELOW_LITERAL);
	    // Sets the base axis origin type to VALUE.
	    axis.getOrigin().setType(IntersectionType.VALUE_LITERAL);
		
		yAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL);
		yAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);
		yAxisPrimary.getMajorGrid().setTickStyle(TickStyle.LEFT_LITERAL);
	}

	private void renderChart(OutputStream os, String renderOption,
			Chart chartModel) {
		// The STANDALONE property is set on the EngineConfig handed to ChartEngine.instance.
		EngineConfig config = new EngineConfig();
		config.setProperty("STANDALONE", "true");
				
		RunTimeContext context = null;
		try {
			IDeviceRenderer renderer = ChartEngine.instance(config).getRenderer(renderOption);
			// The bounds are built from the pixel width and height and then scaled to points. At
			// 96 dpi, 400 pixels become 400 * 72 / 96 = 300 points.
			Bounds bo = BoundsImpl.create(0, 0, width, height);
			bo.scale(72d / renderer.getDisplayServer().getDpiResolution());
			context = new RunTimeContext();
			Generator gr   = Generator.instance();
			// build lays out the chart for these bounds, and render then draws that state. The
			// output stream must be set on the renderer before render, because the renderer writes
			// the image to it.
			GeneratedChartState state = gr.build(renderer.getDisplayServer(), chartModel, bo, context );
			renderer.setProperty(IDeviceRenderer.FILE_IDENTIFIER, os);
			gr.render(renderer, state);
		} catch (ChartException ex) {
			log.warn(ex.getMessage());
			// Rethrown unchecked so callers need no checked exception; saveChartToFile catches it,
			// logs it and wraps it again.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Converts each java.util.Date to CDateTime, the date type BIRT's date-time data set holds,
	 * keeping the category order.
	 */
	private Series getCategoryTimeSeries(ChartDataset<Date, ?> dataset) {
		
		DataFactoryImpl factory = new DataFactoryImpl();
		
		List<CDateTime> values = new ArrayList<CDateTime>();
		for (Date date: dataset.getCategory())
			values.add(new CDateTime(date));
		DateTimeDataSet dtSet = factory.createDateTimeDataSet();
		dtSet.setValues(values);
		Series xSeries = SeriesImpl.create();
		xSeries.setDataSet(dtSet);
		return xSeries;
	}

	/**
	 * Picks the first series in key-set order, as createPieCategoryDataset does. With an empty map
	 * the data set gets null values.
	 */
	private NumberDataSet createSingleOrthogonalNumberDataSet(ChartDataset<?,Number> dataset) {
		List<Number> orthogonalValues = null;
		
		for (String seriesTitle: dataset.getValues().keySet()){
			orthogonalValues = dataset.getValues().get(seriesTitle);
			break;
		}
		
		NumberDataSet orthogonalSet = new DataFactoryImpl().createNumberDataSet();
		orthogonalSet.setValues(orthogonalValues);
		return orthogonalSet;
	}
	
	private List<LineSeries> createOrthogonalNumberLineSeries( ChartDataset<?, Number> dataset, boolean showMarkers){
		DataFactoryImpl factory = new DataFactoryImpl();
		List<LineSeries> orthogonalSeries = new ArrayList<LineSeries>();
		
		// Keeps counting across series, so successive series take successive MarkerType values and
		// get different marker shapes.
		int markerPosition = 0;

		for (String seriesTitle : dataset.getValues().keySet() ){
			List<Number> orthogonalValues = dataset.getValues().get(seriesTitle);
			NumberDataSet orthogonalSet = factory.createNumberDataSet();
			orthogonalSet.setValues(orthogonalValues);
			LineSeries ls = (LineSeries) LineSeriesImpl.create();
			ls.setDataSet(orthogonalSet);
			
			if(showMarkers){
				MarkerType markerType = MarkerType.get(markerPosition);            
				// The ICON marker type is skipped by moving on to the next type.
				if ( markerType == MarkerType.ICON_LITERAL ){ 
					markerPosition++;
					markerType = MarkerType.get(markerPosition);
				}
				
				// Changes only the markers that a new LineSeries already has, setting each one's
				// type and a size of 2, and advances the counter once per marker.
				for(int j= 0 ; j < ls.getMarkers().size(); j++ ){ 
					Marker marker= ls.getMarkers( ).get(j);
					marker.setType(markerType);
					marker.setSize(2);
					markerPosition++;
				}
			}else{ //markers are not shown, so empty the marker list
				ls.getMarkers().clear();
			}
			
			ls.setSeriesIdentifier(seriesTitle);
			// With this off, null values leave a gap in the line instead of joining the points on
			// either side.
			ls.setConnectMissingValue(false);
			orthogonalSeries.add(ls);
		}
		return orthogonalSeries;
	}
	
	private void applyTitleStyle(Chart chart, boolean isBold){
		chart.getTitle().setVisible(true);
		// Zero insets keep the title tight against the top of the chart block.
		chart.getTitle().getInsets().set(0, 0, 0, 0);
		chart.getTitle().getLabel().getCaption().setValue(title);
		chart.getTitle().getLabel().getCaption().getFont().setBold(isBold);
		chart.getTitle().getLabel().getCaption().getFont().setName(fontName);
		chart.getTitle().getLabel().getCaption().getFont().setSize(titleFontSize);
	}
	
	private void applyLegendStyleForLineCharts(Chart chart, boolean isVisible){
		Legend legend = chart.getLegend();
		legend.setVisible(isVisible);
		if (isVisible){
			// Makes the legend list one entry per series title rather than per category.
			legend.setItemType(LegendItemType.SERIES_LITERAL);
			legend.getInsets().set(0, 0, 0, 0);
			applyLegendStyles(legend);
		}
	}
	
	private void applyLegendStyleForPieCharts(Chart chart){
		Legend legend = chart.getLegend();
		// Pie legends get a 2-unit inset on three sides and none on the bottom.
		legend.setInsets(InsetsImpl.create(2,2,0,2));
		applyLegendStyles(legend);
	}

	/**
	 * Shared by every chart type: an outlined white box below the plot with entries laid out left
	 * to right in the label font.
	 */
	private void applyLegendStyles(Legend legend){
		legend.setAnchor(Anchor.SOUTH_LITERAL);
		legend.setDirection(Direction.LEFT_RIGHT_LITERAL);
		legend.setOrientation(Orientation.HORIZONTAL_LITERAL);
		legend.setPosition(Position.BELOW_LITERAL);
		legend.getText().getFont().setSize(labelFontSize);
		legend.getText().getFont().setName(fontName);
		legend.getClientArea().setBackground(ColorDefinitionImpl.WHITE());
		legend.getClientArea().getInsets().setLeft(3);
		legend.getClientArea().getOutline().setVisible(true);
		legend.getClientArea().getOutline().setColor(ColorDefinitionImpl.BLACK());
		legend.getClientArea().getOutline().setThickness(1);
		legend.getClientArea().getOutline().setStyle(LineStyle.SOLID_LITERAL);
		legend.getSeparator().setVisible(false);
		legend.setEllipsis(0);
		
	}

	
	/**
	 * Every axis and data label uses the user's label size; rotation is in degrees, for example 45
	 * for category axes.
	 */
	private void setLabelStyles(Label label,	double rotation ){
		label.getCaption().getFont().setSize(labelFontSize);
		label.getCaption().getFont().setName(fontName);
		label.getCaption().getFont().setRotation(rotation);
	}
	
	/**
	 * Saving chart to a file within the write directory 
	 */
	private String saveChartToFile(Chart chart) {
		
		// The directory and file name are simply joined, for example "/data/u1/" + "abc.png".
		File outputFile = new File(writeDirectory + chartFileName);
		OutputStream os = null;
		try
	    {
	    	os = new FileOutputStream(outputFile);
	    	// "dv.PNG" selects the engine's PNG device renderer.
	    	renderChart(os, "dv.PNG", chart);
			os.close();
	    }
	    catch(Exception e)
	    {
	    	log.error("Chart could not be saved to " + outputFile.getName(), e);
	    	throw new IllegalStateException("Chart could not be saved to " + outputFile.getName(), e);
	    }
	    finally
	    {
	    	IoUtils.closeQuietly(os);
	    }
		// Returns only the file name without the directory; createChartImgTag builds the URL from
		// it.
		return outputFile.getName();
	}
	
	
	/**
	 * The src is the web files base, then the user id, "/" and the file name, for example base +
	 * "u1" + "/" + "abc.png".
	 */
	private String createChartImgTag(String name){
		StringBuilder sb = new StringBuilder();
		sb.append("<img src=\"");
		sb.append(PTUtility.getWsFiles()).append(userInfo.getUser());
		sb.append("/");
		sb.append(name);
		sb.append("\">");
		return sb.toString();
	}

	private void applyColors(List<SeriesDefinition> xDefList) {
		// Stops at the shorter list: with 3 colours and 5 series, series 4 and 5 keep their
		// default palette.
		for ( int i=0; i < colors.length && i < xDefList.size() ; i++){
			SeriesDefinition sdi = xDefList.get(i);
			sdi.getSeriesPalette().update(ColorDefinitionImpl.create(colors[i].getRed(),colors[i].getGreen(),
					colors[i].getBlue(), colors[i].getAlpha()));
		}
	}
	
	/**
	 * Replaces the palette outright, so slices cycle through the configured colours in order
	 * instead of BIRT's defaults.
	 */
	private void applyColorsForPieChart(SeriesDefinition sdi) {
		sdi.getSeriesPalette().getEntries().clear();
		for ( Color col : colors)
			sdi.getSeriesPalette().getEntries().add(ColorDefinitionImpl.create(col.getRed(),col.getGreen(),
				col.getBlue(), col.getAlpha()));
	}
}
