/*
 * readTags(Ifd) copies tag values into fields and turns GPS degree/minute/second triples into
 * signed decimal coordinates. updateAddress resolves those coordinates through a Geocoder.
 * readTags(List, Context) then appends rows for date, address, megapixels, exposure program,
 * exposure time, f-number, ISO, flash and focal length, skipping each field that is absent.
 * readTags(Ifd), readSize and updateAddress therefore have to run before the rows are built, or
 * the matching rows are missing.
 */
package com.lorsalor.j.image;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.lanmebex.resources.Resources2;
import com.lorsalor.drawable.HistogramDrawable;
import com.lorsalor.image.Ifd;
import com.lorsalor.image.Rational;
import com.lorsalor.image.UnsignedRational;
import com.lorsalor.image.TiffTags;
import com.lorsalor.util.AndroidLogger;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * Collects photo fields from one Ifd and turns them into display rows in readTags. Each row is a
 * String array holding either one value or a label and a value.
 */
public class PhotoMetaData implements MetaParser {

    private static DecimalFormat decimalFormat;
    private static DateFormat dateFormat;
    static {
        // Formats dates in the default locale's date-time style; the formatters are static, so all
        // instances share them.
        dateFormat = DateFormat.getDateTimeInstance();
        decimalFormat = new DecimalFormat("0.0");
        // "0.0" with HALF_UP gives one decimal place, so 12.25 becomes "12.3" and 2.8 becomes
        // "2.8".
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
    }
    private Integer isoSpeed;
    private Integer flash;
    private Integer exposureProgram;
    private UnsignedRational exposureTime;
    private UnsignedRational fNumber;
    private String dateString;
    /**
     * Long.MIN_VALUE here suppresses the date row.
     */
    private long dateMillis;
    private String make;
    private String model;
    private UnsignedRational focalLength;
    private Integer colorSpace;
    private String latitudeRef;
    private UnsignedRational[] latitude;
    /**
     * Signed decimal degrees as {latitude, longitude}; stays null unless hasValidCoordinates
     * passed, and updateAddress does nothing while it is null.
     */
    private double[] coordinates;
    private String longitudeRef;
    private UnsignedRational[] longitude;
    /**
     * Width is stored as the numerator and height as the denominator.
     */
    private Rational size;
    private Integer lightSource;
    private Integer sensingMethod;

    private UnsignedRational gpsAltitude;
    private UnsignedRational[] gpsTimestamp;
    private String software;
    private HistogramDrawable histogram;
    private byte[] userComment;
    private byte[] thumbnail;
    private Address address;

    public void readTags(final Ifd directory) {
        dateString = directory.getString(TiffTags.DATE_TIME_ORIGINAL);
        dateMillis = directory.getDate(TiffTags.DATE_TIME_ORIGINAL);
        fNumber = directory.getRational(TiffTags.F_NUMBER);
        colorSpace = directory.getShort(TiffTags.COLOR_SPACE);
        exposureTime = directory.getRational(TiffTags.EXPOSURE_TIME);
        isoSpeed = directory.getShort(TiffTags.ISO_SPEED_RATINGS);
        flash = directory.getShort(TiffTags.FLASH);
        exposureProgram = directory.getShort(TiffTags.EXPOSURE_PROGRAM);
        focalLength = directory.getRational(TiffTags.FOCAL_LENGTH);
        make = directory.getString(TiffTags.MAKE);
        model = directory.getString(TiffTags.MODEL);
        lightSource = directory.getShort(TiffTags.ORIENTATION);
        sensingMethod = directory.getShort(TiffTags.WHITE_BALANCE);
        gpsAltitude = directory.getRational(TiffTags.GPS_ALTITUDE);
        thumbnail = directory.getBytes(TiffTags.GPS_ALTITUDE_REF);
        latitude = directory.getArray(TiffTags.GPS_LATITUDE, UnsignedRational.class);
        latitudeRef = directory.getString(TiffTags.GPS_LATITUDE_REF);
        longitude = directory.getArray(TiffTags.GPS_LONGITUDE, UnsignedRational.class);
        longitudeRef = directory.getString(TiffTags.GPS_LONGITUDE_REF);
        software = directory.getString(TiffTags.EXPOSURE_INDEX);
        gpsTimestamp = directory.getArray(TiffTags.GPS_TIME_STAMP, UnsignedRational.class);
        userComment = directory.getBytes(TiffTags.SHOOTING_DATE);
        if(hasValidCoordinates()) {
            // Only the first character of the ref is checked; 'S' or 'W' negates and anything else
            // stays positive. Example: {40, 26, 46} with "S" gives -(40 + 26/60 + 46/3600) =
            // -40.4461.
            final double latitude = toDegrees(this.latitude) * (latitudeRef.charAt(0) == 'S'? -1 : 1);
            final double longitude = toDegrees(this.longitude)*(longitudeRef.charAt(0) == 'W'? -1 : 1);
            this.coordinates = new double[]{latitude, longitude};
        }
    }
    private boolean hasValidCoordinates() {
        // Requires non-empty refs, so charAt(0) above cannot fail, and exactly three rationals per
        // axis, so toDegrees can index 0 to 2.
        return latitudeRef != null && latitudeRef.length()>0 && latitude != null && latitude.length == 3 &&
            longitudeRef != null && longitudeRef.length() >0 && longitude != null && longitude.length == 3;
    }
    public void updateAddress(final Geocoder coder) throws IOException {
        if(coordinates != null) {
            try {
                // Asks for at most one result and keeps only the first.
                final List<Address> addressList = coder.getFromLocation(coordinates[0], coordinates[1], 1);
                if (!addressList.isEmpty()) {
                    this.address = addressList.get(0);
                }
            } catch (IllegalArgumentException e) {
                Log.d(AndroidLogger.loggerName, "PhotoMetaData.updateGps()", e);
            }
        }
    }

    public void setHistogram(final byte[] pictureBytes) {
        // Each call builds a fresh histogram and replaces the earlier one.
        histogram = new HistogramDrawable();
        histogram.buildHistogram(pictureBytes);
    }
    public HistogramDrawable getHistogram() {
        return histogram;
    }

    private double toDegrees(final UnsignedRational[] rationals) {
        // Degrees plus minutes/60 plus seconds/3600.
        return rationals[0].doubleValue() + rationals[1].doubleValue()/60.0 + rationals[2].doubleValue()/3600.0;
    }

    public void readSize(final Ifd ifd, final Short widthId, final Short heightId) {
        final Number width = ifd.getNumber(widthId);
        final Number height = ifd.getNumber(heightId);
        // Both tags must be present, or size is left as it was.
        if(width != null && height != null) {
            this.size = new Rational(width.intValue(), height.intValue());
        }
    }

    @Override
    public void readTags(List<String[]> data, Context context) {
        if(dateMillis != Long.MIN_VALUE) {
            data.add(new String[]{dateFormat.format(new Date(dateMillis))});
        }
        if(address != null) {
            final String featureName = address.getFeatureName();
            final String line = address.getAddressLine(0);
            // With no feature name the first address line is used. When the line already starts
            // with the feature name, the line is the fuller row; otherwise the feature name alone
            // is shown. A missing line adds no row in either case.
            if (featureName == null) {
                if(line != null) {
                    data.add(new String[]{line});
                }
            } else if(line != null){
                if (line.startsWith(featureName)) {
                    data.add(new String[]{line});
                } else {
                    data.add(new String[]{featureName});
                }
            }
            final String city = address.getLocality();
            final String state = address.getAdminArea();
            final StringBuilder cityState = new StringBuilder();
            if (city != null) {
                cityState.append(city);
                cityState.append(", ");
            }
            // The country code stands in only when the admin area is missing.
            if(state == null) {
                final String country = address.getCountryCode();
                if(country != null) {
                    cityState.append(country);
                }
            } else {
                cityState.append(state);
            }
            if(cityState.length()>0){
                data.add(new String[]{cityState.toString()});
            }
        }
        if(size != null) {
            // Width times height over one million; 4000 by 3000 gives 12.0, shown as "12.0"
            // followed by the abbreviation and the size text.
            final double megaPixels = (size.numerator*size.denominator)/1000000.0;
            data.add(new String[]{decimalFormat.format(megaPixels) +
                " "+context.getString(Resources2.StringRes.megaPixelAbrv)+
                " (" +size.toString()+")"});
        }
        if(exposureProgram != null){
            final Resources resources = context.getResources();
            String[] labels = resources.getStringArray(Resources2.ArrayRes.exposureProgramArray);
            int exposureProgram = this.exposureProgram.intValue();
            // The program value indexes the string array; values out of range and empty labels add
            // no row.
            if(exposureProgram < labels.length && exposureProgram >=0) {
                String label = labels[exposureProgram];
                if(label != null && !label.isEmpty()){
                    data.add(new String[]{label});
                }
            }
        }
        if(exposureTime != null && exposureTime.getNumerator() != 0) {
            // Shown as 1 over den/num with integer division, so 10/2500 s gives 2500/10 = 250 and
            // "1/250". The zero-numerator check above prevents division by zero.
            final long numerator = exposureTime.getDenominator()/exposureTime.getNumerator();
            data.add(new String[]{
                context.getString(Resources2.StringRes.exposureLabel),
                "1/" + numerator});
        }
        if(fNumber != null && fNumber.intValue()>0){
            data.add(new String[]{
                context.getString(Resources2.StringRes.fstopLabel),
                "f/"+decimalFormat.format(fNumber.floatValue())});
        }
        if(isoSpeed != null && isoSpeed.intValue()>0) {
            data.add(new String[]{
                context.getString(Resources2.StringRes.isoLabel),
                isoSpeed.toString()
            });
        }
        if(flash != null) {
            data.add(new String[]{
                context.getString(Resources2.StringRes.flashLabel),
                context.getString(flash.shortValue() == 1?android.R.string.yes:Resources2.StringRes.no)
            });
        }
        if(focalLength != null && focalLength.intValue() != 0) {
            data.add(new String[]{
                focalLength.intValue()+" "+context.getString(Resources2.StringRes.millimeterAbrv)
            });
        }
    }
}
