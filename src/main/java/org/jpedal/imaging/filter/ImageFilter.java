/*
 * Shrinks decoded image data in place by an integer factor, averaging each imgSize-by-imgSize
 * block, and returns the colour space that matches the rewritten data. One-bit images are reduced
 * by counting set bits per block into 8-bit grey; when a two-entry palette or a fill colour is
 * supplied, that grey is then expanded into four-byte colour-plus-alpha pixels. Eight-bit images
 * are averaged per component, with indexed data first mapped through its RGB lookup. When the
 * output format is 5 or 6 and the factor is below 8, the result is then convolved with the kernel
 * from ImageSettings.
 */
package org.jpedal.imaging.filter;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.color.RGBColorSpace;
import org.jpedal.image.ImageData;
import org.jpedal.image.ImageKind;
import org.jpedal.settings.ImageSettings;

/**
 * Reduces the size of image data by averaging blocks of pixels.
 */
public class ImageFilter {

	/**
	 * downsample the image by imgSize in each direction, converting 1 bit and indexed
	 * data as needed, and return the colorspace to use for the new data
	 */
	public static GenericColorSpace filterImage(GenericColorSpace currentDecoder,ImageData current, byte[] fs, int imgSize) {

		// A factor of 0 or 1 leaves the data untouched, and so does any depth other than 1 or 8;
		// the decoder passed in is returned unchanged in those cases.
		if(imgSize>1){
			current.setDownsampled(true);
			switch(current.getDepth()){

				case 1:
				{

					boolean isMask=false;

					byte[] id = currentDecoder.getIndexedMap();
					boolean exportImages=ImageSettings.exportImages;
					boolean asJPEG=(ImageSettings.outputFormat==5 || ImageSettings.outputFormat ==6);
					byte[] colorIndex = null;

					if(id!=null){ //indexed

						byte[] lookUp = currentDecoder.convertIndexToRGB(id);

						// Two RGBA entries, one at offset 0 and one at offset 4, each fully
						// opaque, built from the first six bytes of the RGB lookup.
						colorIndex = new byte[8];
						colorIndex[0] = lookUp[ 0];
						colorIndex[1] = lookUp[ 1];
						colorIndex[2] = lookUp[ 2];
						colorIndex[3] = (byte) 255;
						colorIndex[4] = lookUp[ 3];
						colorIndex[5] = lookUp[ 4];
						colorIndex[6] = lookUp[ 5];
						colorIndex[7] = (byte) 255;

						currentDecoder = new RGBColorSpace();
					}else if(fs!=null){

						isMask=true;
						// With no palette but a fill colour, the image is a mask: entry 0 is
						// opaque black and entry 4 is the fill colour.
						colorIndex = new byte[]{0,0,0,(byte)255,fs[0],fs[1],fs[2],(byte)255};
					}

					if(colorIndex!=null){

						byte[] tempData =  current.getImageData();
						int newImageWidth=current.getWidth()/imgSize;
						int newImageHeight=current.getHeight()/imgSize;
						byte[] newData=new byte[newImageWidth*newImageHeight];
						int[] mask={1,2,4,8,16,32,64,128};
						// Bytes per source row, rounded up to whole bytes, e.g. width 10 gives
						// (10+7)>>3 = 2.
						int wm8=(current.getWidth()+7)>>3;
						for(int y=0;y<newImageHeight;y++){
							for(int x=0;x<newImageWidth;x++){

								int w=imgSize,h=imgSize,w1=current.getWidth()-x,h1=current.getHeight()-y;
								if(w>w1) w=w1;
								if(h>h1) h=h1;

								// Example: a factor of 2 with 3 of 4 bits counted gives (3*255)/4
								// = 191 as the grey level.
								int count=countSetBits(imgSize,isMask,tempData,mask,wm8,y,x,w,h);

								int pixels=w*h;
								if(count>0) //count gives percent of white
									newData[x+(y*newImageWidth)]=(byte)((count*255)/pixels);
							}
						}
						current.setWidth(newImageWidth);
						current.setHeight(newImageHeight);
						current.setImageData(newData);
						current.setDepth(8);
						current.setComponentCount(1);

						// The kernel runs on the one-byte grey data before it is widened to four
						// bytes per pixel, so it is called with one component.
						if(asJPEG && imgSize<8){
							applyKernel(current,1);
						}

						//build new color data with alpha
						byte[] data = current.getImageData();
						int width=current.getWidth();
						int height=current.getHeight();
						byte[] newData2;

						newData2 = new byte[width*height << 2];

						int c, i;
						int location;
						for (int py = 0; py < height; py++) {
							for (int px = 0; px < width; px++) {
								location = px + (width * py);

								c = data[location] & 0xff; //gets a value 0-255 without minus signs.
								// The grey level picks one of the two entries: below 128 selects
								// entry 0, otherwise entry 4.
								if (c < 128)
									i = 0;
								else
									i = 4;

								System.arraycopy(colorIndex, i, newData2, (location << 2), 3);

								// For a mask, alpha scales with coverage, e.g. c=191 gives
								// (255*191)>>8 = 190; without a mask the entry's opaque alpha is
								// copied.
								if (isMask) //scale alpha by value
								{
									int af = (colorIndex[i+3]&0xff);
									af *= c;
									int af2=af>>8;
									newData2[(location << 2) + 3] = (byte) ((af2));
								} else {
									newData2[(location << 2) + 3] = colorIndex[i +3];
								}
							}
						}

						current.setWidth(width);
						current.setHeight(height);
						current.setImageData(newData2);

						current.setDepth(8);
						current.setHasAlpha(true);
					}else{

						byte[] tempData =  current.getImageData();
						int[] mask={1,2,4,8,16,32,64,128};
						int newImageWidth=current.getWidth()/imgSize;
						int newImageHeight=current.getHeight()/imgSize;
						byte[] newData=new byte[newImageWidth*newImageHeight];
						int wm8=(current.getWidth()+7)>>3;

						for(int y=0;y<newImageHeight;y++){
							for(int x=0;x<newImageWidth;x++){

								int w=imgSize,h=imgSize,w1=current.getWidth()-x,h1=current.getHeight()-y;
								if(w>w1) w=w1;
								if(h>h1) h=h1;

								int count=countSetBits(imgSize,false,tempData,mask,wm8,y,x,w,h);

								int pixels=w*h;
								// Each block is averaged into a grey level from 0 to 255.
								if(pixels>0){ //count gives percent of white

									newData[x+(y*newImageWidth)]=(byte)((count*255)/pixels);
								}else
									newData[x+(y*newImageWidth)]=(byte)255;
							}
						}

						current.setWidth(newImageWidth);
						current.setHeight(newImageHeight);
						current.setComponentCount(1);

						// Separation and DeviceN data is inverted and handed back with an RGB
						// decoder, so a 0 becomes 255 and a 255 becomes 0.
						if(currentDecoder.getID()==GenericColorSpace.SEPARATION || currentDecoder.getID()==GenericColorSpace.DEVICEN){
							currentDecoder=new RGBColorSpace();
							current.setComponentCount(1);
							for(int ii=0;ii<newData.length;ii++){

								newData[ii]=(byte) (newData[ii]^255);
							}
						}

						current.setImageData(newData);

						current.setDepth(8);

						// Marked Binary even though the averaged levels may lie anywhere between 0
						// and 255.
						current.setImageType(ImageKind.Binary);

						if(asJPEG && imgSize<8){
							applyKernel(current,1);
						}
					}

					break;
				}
				case 8:
				{

					byte[] id=currentDecoder.getIndexedMap();
					boolean isIndexed=id!=null;
					int pixelColType=1;
					boolean isBinary=true;
					int imgComponentCount;
					if(isIndexed){
						imgComponentCount=1;
						// Indexed data is read one index byte per pixel but written as three RGB
						// bytes per pixel.
						current.setComponentCount(3);
						pixelColType=3;
						id = currentDecoder.convertIndexToRGB(id);
						//only two colours can give a binary result
						isBinary=id.length==6;
						currentDecoder = new RGBColorSpace();
					}else
						imgComponentCount=currentDecoder.getColorComponentCount();

					int newImageWidth=current.getWidth()/imgSize;
					int newImageHeight=current.getHeight()/imgSize;

					byte[] imageData=current.getImageData();
					int length=imageData.length;
					// When the byte count equals width times height, the data holds one byte per
					// pixel, so it is read as a single component whatever the colour space
					// reports.
					if((current.getWidth()*current.getHeight())==length || currentDecoder.getID()==GenericColorSpace.DEVICE_GRAY){
						imgComponentCount=1;
					}

					byte[] newData;

					int widthCount;
					if(isIndexed){
						newData=new byte[newImageWidth*newImageHeight*pixelColType];
						widthCount=current.getWidth();
					}else{
						newData=new byte[newImageWidth*newImageHeight*imgComponentCount];
						widthCount=current.getWidth()*imgComponentCount;
					}

					if(isIndexed){
						for(int y=0;y<newImageHeight;y++){
							for(int x=0;x<newImageWidth;x++){

								int w=clampWidth(current,imgSize,x);
								int h=clampHeight(current,imgSize,y);

								for(int p=0;p<imgComponentCount;p++){
									int count=0;
									int[] total=new int[pixelColType];

									// Source offset: row (y*imgSize+py) times the row stride, plus
									// the column times the component count, plus the component.
									// For example, 3 components, width 4, factor 2, x=1, px=1,
									// py=1 and p=2 gives 12+11 = 23.
									for(int py=0;py<h;py++){
										for(int px=0;px<w;px++){

											//position in image array
											int pos=((py+(y*imgSize))*widthCount)+((x*imgSize*imgComponentCount)+(px*imgComponentCount)+p);

											// Offsets beyond the data are skipped and left out of
											// count, so partial blocks average only the bytes that
											// exist.
											if(pos<length){
												//get values from image and table and add
												int val1=(imageData[pos]&255)*pixelColType;

												for(int comp=0;comp<pixelColType;comp++){
													int colour=id[val1+comp]&255;
													isBinary=(isBinary && (colour==0 || colour==255));
													total[comp] += colour;
												}
												count++;
											}
										}
									}

									// Each output pixel gets pixelColType consecutive bytes, the
									// average of each RGB channel over the block.
									int newPos=p+(x*pixelColType)+(newImageWidth*y*pixelColType);
									for(int comp=0;comp<pixelColType;comp++){
										newData[newPos+comp]=(byte)(total[comp]/count);
									}
								}
							}
						}
					}else{
						for(int y=0;y<newImageHeight;y++){
							for(int x=0;x<newImageWidth;x++){

								int w=clampWidth(current,imgSize,x);
								int h=clampHeight(current,imgSize,y);

								for(int p=0;p<imgComponentCount;p++){
									int count=0;
									int total=0;

									for(int py=0;py<h;py++){
										for(int px=0;px<w;px++){
											int pos=((py+(y*imgSize))*widthCount)+((x*imgSize*imgComponentCount)+(px*imgComponentCount)+p);
											if(pos<length){
												total += (imageData[pos]) & 255;
												// The level is compared as a signed byte, so 255
												// must be written as (byte)255.
												isBinary = (isBinary && (imageData[pos]==0 || imageData[pos]==(byte)255));
												count++;
											}
										}
									}

									// A block with no readable bytes keeps the array's default
									// value of 0.
									if(count>0)
										newData[p+(x*imgComponentCount)+(newImageWidth*y*imgComponentCount)]=(byte)(total/count);
								}
							}
						}

					}

					if(isBinary)
						current.setImageType(ImageKind.Binary);

					current.setImageData(newData);
					current.setWidth(newImageWidth);
					current.setHeight(newImageHeight);

					boolean exportImages=ImageSettings.exportImages;
					boolean asJPEG=(ImageSettings.outputFormat==5 || ImageSettings.outputFormat ==6);
					// The kernel receives the number of bytes per output pixel: 3 for indexed
					// input, otherwise the component count.
					if(asJPEG && current.getImageType()==ImageKind.Binary && imgSize<8){
						applyKernel(current,isIndexed ? pixelColType : imgComponentCount);
					}

					break;
				}

			}
		}

		return currentDecoder;
	}

	/**
	 * Limits the block width to the columns left after x; clampHeight does the same for rows.
	 */
	private static int clampWidth(ImageData current, int sw, int x) {
		int w=sw;
		int rem=current.getWidth()-x;
		if(w>rem)
			w=rem;
		return w;
	}

	private static int clampHeight(ImageData current, int sh, int y) {

		int rem=current.getHeight()-y;
		int h=sh;
		if(sh>rem)
			h=rem;
		return h;
	}

	/**
	 * Convolves each component with a square kernel from ImageSettings and replaces the image data
	 * with the result. Neighbours past an edge wrap to the opposite side, so a 3x3 kernel at
	 * column 0 reads column newWidth-1.
	 */
	static void applyKernel(ImageData current, int imgComponentCount) {
		double[][] k=ImageSettings.getKernel();

		byte[] image_data= current.getImageData();
		int newWidth=current.getWidth();
		int newHeight=current.getHeight();

		byte[] newData_V =new byte[newWidth*newHeight*imgComponentCount];

		int val=0;
		int w_m8=newWidth*imgComponentCount;
		for(int x_v=0;x_v<newWidth;x_v++){
			for(int y_v=0;y_v<newHeight;y_v++){
				for(int p=0;p<imgComponentCount;p++){

				for(int kr=0;kr<k.length;kr++){
					for(int kc=0;kc<k.length;kc++){
						// Kernel row kr moves along x and kernel column kc moves along y, both
						// centred by k.length/2.
						int x_i_v=((x_v-(k.length/2)+kr+newWidth)%newWidth);
						int y_i_v=((y_v-(k.length/2)+kc+newHeight)%newHeight);

						int ref= (x_i_v*imgComponentCount)+ (w_m8)*y_i_v+p;

						// The compound assignment casts the double sum back to int after each
						// term, so fractions are truncated step by step.
						val +=((image_data[ref])&255)*k[kr][kc];

					}
				}

				// The sum is clamped to 0..255 before being stored as a byte, and val is reset for
				// the next sample.
				if(val<0)
					val=0;
					else
					if(val>255)
					val=255;

				newData_V[(x_v*imgComponentCount)+(w_m8*y_v)+p]=(byte)val;
				val=0;
				}
			}
		}
		current.setImageData(newData_V);
	}

	/**
	 * Counts the set bits in one block of packed 1-bit rows. Bytes past the end of the data read
	 * as 0, so under a mask, where every byte is inverted, they count as set.
	 */
	private static int countSetBits(final int imgSize,final boolean isMask, final byte[] data, final int[] mask, final int wm8, final int y,final int x, final int w, final int h) {
		int count = 0;

		for(int py=0;py<h;py++){
			for(int px=0;px<w;px++){

				// Byte index: source row times the row stride, plus the source column divided by
				// 8.
				int bitgroup=(wm8*(y*imgSize+py)+(((x*imgSize)+px)>>3));
				byte tempData = 0;
				if(bitgroup<data.length)
					tempData=data[bitgroup];

				if(isMask) tempData = (byte) ( tempData ^ 255 );
				// The most significant bit comes first, e.g. column 3 tests mask[4] = 16.
				int on=tempData & mask[7-(((x*imgSize)+px)&7)]; //most significant bit first

				if(on!=0)
					count++;
			}
		}

		return count;
	}

}
