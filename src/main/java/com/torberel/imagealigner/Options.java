/*
 * Holds the alignment settings a caller picks and turns them into command-line parameters. A
 * caller sets values on the nested Builder and calls build. The private constructor then copies
 * every builder field into a new Options, which exposes only getters. getParameters gathers
 * parameter groups from the layout, dynamic range and crop types and appends the switch-style
 * flags. It then hands the whole list to imageType for filtering. toString gives a one-line
 * summary of most settings.
 */
package com.torberel.imagealigner;

/**
 *  Contains various options for the command line argument
 */
public class Options implements CommandLineArgument {
  
  private LayoutType layout;
  private DynamicRangeOption dynamicRange;
  private int  variationNo;
  private CroppingType crop;
  private boolean useNoBlend;
  private boolean useHorizonCorrection;
  private boolean useRemoveMotion;
  /**
   * Read only by getParameters, where true sets a minimum crop percentage of 0 and false sets 100.
   */
  private boolean useAutoCrop;
  
  /**
   * Neither the builder nor the constructor sets this, so every Options built here uses
   * PHOTOGRAPHIC when getParameters filters its list.
   */
  private ImageType imageType = ImageType.PHOTOGRAPHIC;
  /**
   * The builder default is -1, and any value of zero or below leaves -max_linear out of the
   * parameters.
   */
  private long maxLinearDim; 
  
  public LayoutType getLayout() {
    return this.layout;
  }
  
  public DynamicRangeOption getDynamicRange() {
    return dynamicRange;
  }
  
  public CroppingType getCrop() {
    return crop;
  }
  
  public boolean getUseNoBlend() {
    return useNoBlend;
  }
  
  public boolean getUseHorizonCorrection() {
    return useHorizonCorrection;
  }
  
  public boolean getUseRemoveMotion() {
    return useRemoveMotion;
  }

  public long getMaxLinearDim() {
    return maxLinearDim;
  }
  
  public int getVariationNo(){
    return variationNo;
  }
  
  
  /** 
   * Helper class to build the options object. The max linear dimension
   * is only passed to the aligner when it has been set to a positive value.
   */
  public static class Builder {
    
    /**
     * The three type settings default to AUTO, the booleans to false and variationNo to 0. A
     * build() with no setters therefore still gives non-null types to toString and getParameters.
     */
    private LayoutType layout = LayoutType.AUTO;
    private DynamicRangeOption dynamicRange = DynamicRangeOption.AUTO;
    private CroppingType crop = CroppingType.AUTO;
    private boolean useNoBlend;
    private boolean useHorizonCorrection;
    private boolean useRemoveMotion;
    private long maxLinearDim = -1;
    private int variationNo;
    private boolean useAutoCrop;

    public Builder variationNo(int vn){
      variationNo = vn;
      return this;
    }
    
    public Builder useAutoCrop(boolean autoCrop){
      useAutoCrop = autoCrop;
      return this;
    }
    
    
    public Builder layout(LayoutType layout) {
      this.layout = layout;
      return this;
    }
    
    public Builder dynamicRange(DynamicRangeOption dynamicRange) {
      this.dynamicRange = dynamicRange;
      return this;
    }
    
    public Builder crop(CroppingType crop) {
      this.crop = crop;
      return this;
    }
    
    public Builder maxLinearDim(long maxLinearDim) {
      this.maxLinearDim = maxLinearDim;
      return this;
    }
    
    public Builder useHorizonCorrection( boolean useHorizonCorrection) {
      this.useHorizonCorrection = useHorizonCorrection;
      return this;
    }
    
    public Builder useNoBlend( boolean useNoBlend) {
      this.useNoBlend = useNoBlend;
      return this;
    }
    
    public Builder useRemoveMotion( boolean useRemoveMotion) {
      this.useRemoveMotion = useRemoveMotion;
      return this;
    }
    
    /**
     * Each call creates a new Options from the builder's current state, so one builder can produce
     * several independent snapshots.
     */
    public Options build() {
      return new Options(this);
    }
    
    
  }

  /** Creates Options for the given Builder object
   * 
   * @param builder
   */
  private Options(Builder builder) {
    this.layout = builder.layout;
    this.crop = builder.crop;
    this.dynamicRange = builder.dynamicRange;
    this.maxLinearDim = builder.maxLinearDim;
    this.useHorizonCorrection = builder.useHorizonCorrection;
    this.useNoBlend = builder.useNoBlend;
    this.useRemoveMotion = builder.useRemoveMotion;
    this.variationNo = builder.variationNo;
    this.useAutoCrop = builder.useAutoCrop;
  }

  public String toString(){
    // Calls toString on layout, dynamicRange and crop, so a null passed for any of them through
    // the builder makes this throw.
    StringBuffer sb = new StringBuffer("Options...\n");
    sb.append(new StringBuffer("layout:").
        append(layout.toString()).toString() );
    sb.append(",");
    sb.append(new StringBuffer("dynamic range:").
        append(dynamicRange.toString()).toString() );
    sb.append(",");
    sb.append(new StringBuffer("variationNO:").
        append(variationNo).toString() );
    sb.append(",");
    sb.append(new StringBuffer("crop:").
        append(crop.toString()).toString() );
    sb.append(",");
    sb.append(new StringBuffer("Max linear dim:").
        append(maxLinearDim).toString() );
    sb.append(",");
    sb.append(new StringBuffer("Horizon:").
        append(useHorizonCorrection).toString() );
    sb.append(",");
    sb.append(new StringBuffer("NoBlend:").
        append(useNoBlend).toString() );
    sb.append(",");
    sb.append(new StringBuffer("RemoveMotion:").
        append(useRemoveMotion).toString() );
    return sb.toString();
  }
  
  public Parameters getParameters() {
    
    Parameters params = new Parameters();
    // The layout, dynamic range and crop groups are added first, then the four switches. Booleans
    // become the strings true or false, and -blend is inverted: the default useNoBlend of false
    // gives -blend true. useAutoCrop true gives -min_crop_pcnt 0.
    params. addParams(layout.getParameters())
      .addParams(dynamicRange.getParameters())
      .addParams(crop.getParameters())
      .addParam(new Parameter.Builder("-no_distortion").value(useHorizonCorrection).build())
      .addParam(new Parameter.Builder("-blend").value(!useNoBlend).build())
      .addParam(new Parameter.Builder("-remove_motion").value(useRemoveMotion).build())
      .addParam(new Parameter.Builder("-min_crop_pcnt").value((useAutoCrop) ? 0 : 100).build());
    // The builder default of -1 and an explicit 0 both skip this, while 2048 adds -max_linear
    // 2048.
    if( maxLinearDim > 0)
      params.addParam(new Parameter.Builder("-max_linear").value(maxLinearDim).build());
    
    // The result is whatever imageType's excludeParameters returns for params, so it need not
    // contain every entry added above.
    return imageType.excludeParameters(params);
  }

  
  
  
}
