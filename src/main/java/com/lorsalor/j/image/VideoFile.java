/*
 * Builds a video entry's metadata: its thumbnail decoder, duration, capture date, frame size and
 * codec names. parseVideoMeta first picks a thumbnail source: a media-store id, a thumbnail file
 * found beside the video, or an object decoder for an animated GIF. It then reads the container
 * header with Mp4Parser or MatroskaParser, chosen by file name, and finally falls back to the
 * last-modified time and a NoopDecoder. The IfUnset helpers keep the first value written, so a
 * date or duration passed to the constructor is not replaced by one parsed from the file. InfoRows
 * reads the resulting fields back as display rows.
 */
package com.lorsalor.j.image;

import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalor.error.ErrorHandler;
import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.image.Mp4Parser;
import com.lorsalor.image.Rational;
import com.lorsalor.j.decode.NoopDecoder;
import com.lorsalor.j.decode.ObjectDecoder;
import com.lorsalor.j.decode.SourceDecoder;
import com.lorsalor.j.decode.ThumbnailDecoder;
import com.lorsalor.j.ebml.ElementTag;
import com.lorsalor.j.ebml.MatroskaParser;
import com.lorsalor.j.ebml.Node;
import com.lorsalor.j.ebml.RawValue;
import com.lorsalor.j.ebml.TagDef;
import com.lorsalor.j.source.NamedSource;
import com.lorsalor.j.source.WholeSource;
import com.lorsalor.util.AndroidLogger;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VideoFile extends MediaFile {
	/**
	 * Placeholder codec list. addCodec compares codecs[0] with this element by reference to detect
	 * that no codec has been recorded yet.
	 */
	private final static String[] defaultTags = { "unkn" };
	private String codec = "unkn";
	/**
	 * Non-video track codecs gathered by addCodec; codec holds the video track's name.
	 */
	private String[] codecs = defaultTags;
	/**
	 * Static, so every VideoFile shares it; it stays null until setFallbackDrawable runs.
	 */
	private static ResourceImage fallbackImage;
	private final static List<TagDef> matroskaTags;
    private static String videoExtensions = "mp4.m4v.3gp.3gpp.mov.gif";

	static {
		// Tag tree handed to MatroskaParser. parseMatroskaMeta looks up the same ids, so a change
		// here must be mirrored there.
		TagDef infoTag = new TagDef(0x1549a966, TagDef.ofIds(0x2ad7b1, 0x4489, 0x4461));
		TagDef videoTag = new TagDef(0xe0, TagDef.ofIds(0x54b0, 0x54ba));
		// Each track entry (0xae) nests the video element and the two ids that parseMatroskaMeta
		// reads as codec name (0x86) and track type (0x83).
		TagDef trackTag = new TagDef(0x1654ae6b,
				new TagDef[] {new TagDef(0xae, 2, new TagDef[] {videoTag, new TagDef(0x86), new TagDef(0x83)})});
		// The root element wraps both info and tracks; parseMatroskaMeta takes list.get(0) as this
		// root.
		matroskaTags = Collections.singletonList(new TagDef(0x18538067, new TagDef[] {infoTag, trackTag}));
	}

	/**
	 * Reads the fields at call time, so the rows reflect whatever parseVideoMeta stored; each row
	 * is a one-element array.
	 */
	private class InfoRows implements MetaParser {
		@Override
		public void readTags(final List<String[]> rows, final Context c) {

			final int duration = getDurationSeconds();
			// A zero or negative duration adds no duration row.
			if (duration > 0) {
				rows.add(new String[] {MediaUtils.formatDuration(duration)});
			}
			final Rational dim = getDimensions();
			if (dim != null) {
				rows.add(new String[] {dim.toString()});
			}
			// The date row is added only under 1200 seconds: 1199 gets it, 1200 does not. An
			// unknown duration of 0 also gets it.
			if (duration < 20 * 60) {
				rows.add(new String[] {DateFormat.getDateTimeInstance().format(new Date(getTimestamp()))});
			}
		}
	}

	/**
	 * Zero means unknown to setDurationIfUnset; parseVideoMeta may overwrite it with a thumbnail
	 * file's version number.
	 */
	private int durationMs;

	/**
	 * Replace the shared fallback thumbnailer.
	 *
	 * @param drawableId
	 *            passed to the new thumbnailer
	 */
	public static void setFallbackDrawable(final int drawableId) {
	    // Replaces the static instance, so every VideoFile sees the change.
	    fallbackImage = new ResourceImage(drawableId);
	}

	@Override
    public Thumbnailer getFallbackDecoder() {
		return fallbackImage;
	}

	public VideoFile(final FileEntry file) {
		super(file);
	}

	/**
	 * Used with a media-store row. The thumbnail is always non-null afterwards, so parseVideoMeta
	 * skips its own store lookup.
	 */
	public VideoFile(final FileEntry file, final long date, final int durationMs, final String size, final long thumbnailId) {
		this(file);
		this.dateTaken = date;
		this.durationMs = durationMs;
		thumbnail = new ThumbnailDecoder(thumbnailId);
		if (size != null && size.length() > 0) {
			// "1920x1080" splits into two parts and gives Rational(1920, 1080). "1920x" yields one
			// part because split drops trailing empty strings, so it is skipped. Non-numeric parts
			// are dropped through the caught NumberFormatException.
			final String[] dim = size.split("x");
			if (dim.length == 2) {
				try {
					thumbnail.setSize(new Rational(Integer.parseInt(dim[0]), Integer.parseInt(dim[1])));
				} catch (final NumberFormatException nfe) {
				}
			}
		}
	}

	@Override
	public MetaParser parseMeta(final Context c, final boolean wantRows) {
		return parseVideoMeta(c, wantRows);
	}

	/**
	 * Order matters: a thumbnail file found beside the video replaces the ThumbnailDecoder from
	 * the store query, and the duration becomes that file's version number. Exceptions are logged, not
	 * thrown, and thumbnail is never null on return.
	 */
	public InfoRows parseVideoMeta(final Context c, final boolean wantRows) {
		try {

			// The lookup runs only when no thumbnail exists yet and the file is local; an id of 0
			// or less means no store entry.
			if (thumbnail == null && file instanceof LocalFile) {
				final long videoId = queryMediaStoreId((LocalFile) file, c, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				if (videoId > 0) {
					thumbnail = new ThumbnailDecoder(videoId);
				}
			}

			// A thumbnail file beside the video wins over the store thumbnail chosen above.
			final FileEntry imageFile = ThumbnailLocator.findThumbnail(file);
			if (imageFile != null) {
				final String entryName = imageFile.getName();
				thumbnail = new SourceDecoder(new WholeSource(imageFile, (int) imageFile.getLength(),
						NamedSource.typeFromName(MediaUtils.getFileExtension(entryName))));
				durationMs = ThumbnailLocator.getVersionFromName(entryName);
			}

			boolean hasDateTaken = false;
			final String fileName = file.getName();
			// The container is chosen by file name, not content, and the MP4 check comes first.
			if (Mp4Parser.isMp4Extension(fileName)) {
				hasDateTaken = parseMp4Meta();
			} else if (MatroskaParser.isMatroska(fileName)) {
				hasDateTaken = parseMatroskaMeta();
			} else {
				final String ext = MediaUtils.getFileExtension(fileName);
				// Only an animated GIF replaces the thumbnail; a still GIF keeps whatever was set
				// before.
				if ("gif".equals(ext) && MediaUtils.isAnimatedGif(file)) {
					thumbnail = new ObjectDecoder();
				}
			}
			// When a header was parsed this call is skipped, but the call after the try still
			// fills in a missing date.
			if (!hasDateTaken) {
				setDateTakenIfUnset(file.getLastModified());
			}
		} catch (final IOException e) {
			// An IOException is only logged at debug level; any other exception goes to
			// ErrorHandler together with the canonical path.
			Log.d(AndroidLogger.loggerName, "VideoFile.parseMeta()", e);
		} catch (final Exception e) {
			final HashMap<String, String> data = new HashMap<>();
			data.put("fileName", file.getCanonicalPath());
			ErrorHandler.getInstance().log(e, data);
		}
		// A header without a date, and a parse that failed, also fall back to last-modified.
		setDateTakenIfUnset(file.getLastModified());
		if (thumbnail == null) {
			thumbnail = new NoopDecoder();
		}
		// Returns null when wantRows is false.
		return wantRows ? new InfoRows() : null;
	}

	/**
	 * Long.MIN_VALUE marks an unset date, and a MIN_VALUE argument never writes.
	 */
	private void setDateTakenIfUnset(final long value) {
		if (dateTaken == Long.MIN_VALUE && value != Long.MIN_VALUE) {
			dateTaken = value;
		}
	}

	private void setDurationIfUnset(final int value) {
		if (durationMs == 0) {
			durationMs = value;
		}
	}

	private void addCodec(final String newCodec) {
		int col = 0;
		// the shared placeholder is overwritten by the first codec, later ones are appended
		if (codecs[0] != defaultTags[0]) {
			col = codecs.length;
			codecs = Arrays.copyOf(codecs, col + 1);
		}
		codecs[col] = newCodec;
	}

	/**
	 * Size, date, duration and codecs are read only when read() returns true, and that result
	 * becomes hasDateTaken. Each video track's name goes to codec, so the last video track wins;
	 * other named tracks go through addCodec.
	 */
	private boolean parseMp4Meta() throws IOException {
		final Mp4Parser parser = new Mp4Parser(file);
		final boolean hasDateTaken = parser.read();
		if (hasDateTaken) {
			setDateTakenIfUnset(parser.getCreationTime());
			final int[] videoSize = parser.getVideoSize();
			if (videoSize != null) {
				// The thumbnail is still null here when there was no store id and no thumbnail
				// file; a NoopDecoder is created so it can carry the size.
				if (thumbnail == null) {
					thumbnail = new NoopDecoder();
				}
				thumbnail.setSize(new Rational(videoSize[0], videoSize[1]));
			}
			setDurationIfUnset(parser.getDuration());

			for (final Mp4Parser.TrackAtom track : parser.getTracks()) {
				final String codec = track.getName();
				if (codec != null) {
					if (track.isVideo()) {
						this.codec = codec;
					} else {
						addCodec(codec);
					}
				}
			}
		}
		return hasDateTaken;
	}

	/**
	 * Returns true when an info or tracks element is present, even if the info element has no date
	 * value.
	 */
	private boolean parseMatroskaMeta() throws IOException {
		final MatroskaParser parser = new MatroskaParser();
		final List<Node> list = parser.parse(file, matroskaTags);
		// Returning false lets the caller fall back to the last-modified time.
		if (list.isEmpty()) {
			return false;
		}
		final Node root = list.get(0);
		boolean hasDateTaken = false;
		for (final Node node : root.getChildren()) {
			if (node.getTagId() == 0x1549a966) {
				final ElementTag timeScale = node.getValue(0x2ad7b1);
				final ElementTag durationNs = node.getValue(0x4489);
				if (timeScale != null && durationNs != null) {
					// The time scale is divided by one million and multiplied by the duration: a
					// scale of 1000000 and a duration of 5000.0 give 5000, and the int cast below
					// truncates any fraction.
					final float duration = timeScale.getNumber().floatValue() / 1.0e6f * durationNs.getNumber().floatValue();
					setDurationIfUnset((int) duration);
				}
				// A value of any other type for this id throws ClassCastException, which
				// parseVideoMeta catches and logs.
				final RawValue rv = (RawValue) node.getValue(0x4461);
				if (rv != null) {
					setDateTakenIfUnset(rv.getDate());
				}
				hasDateTaken = true;
			} else if (node.getTagId() == 0x1654ae6b) {
				for (final Node track : node.getChildren()) {
					// Integer.MIN_VALUE and null mark a missing type and codec; a track is used
					// only when both were found.
					int type = Integer.MIN_VALUE;
					String codec = null;
					for (final Node child : track.getChildren()) {
						switch (child.getTagId()) {
						case 0xe0:
							final ElementTag videoWidth = child.getValue(0x54b0);
							final ElementTag videoHeight = child.getValue(0x54ba);
							if (videoWidth != null && videoHeight != null) {
								if (thumbnail == null) {
									thumbnail = new NoopDecoder();
								}
								// Across several tracks, the last width and height seen wins.
								thumbnail.setSize(
										new Rational(videoWidth.getNumber().intValue(), videoHeight.getNumber().intValue()));
							}
							break;
						case 0x86:
							codec = child.getString();
							break;
						case 0x83:
							type = child.getNumber().intValue();
							break;
						}
					}
					if (type != Integer.MIN_VALUE && codec != null) {
						// Type 1 sets codec and type 2 goes to addCodec; other types are dropped.
						if (type == 1) {
							this.codec = codec;
						} else if (type == 2) {
							addCodec(codec);

						}
					}
				}
				hasDateTaken = true;
			}
		}

		return hasDateTaken;
	}

	@Override
	public int getDurationMs() {
		return durationMs;
	}

	public void setDurationMs(final int durationMs) {
		this.durationMs = durationMs;
	}

	@Override
	public MediaType getType() {
		return MediaType.VIDEO;
	}

	@Override
	public String getFormat() {
		return MediaUtils.getMimeType(file.getName());
	}

	@Override
	protected float getDefaultAspect() {
		return 16f / 9f;
	}

	@Override
	public boolean isNotStockThumb() {
		// A NoopDecoder thumbnail counts as a stock thumbnail.
		return super.isNotStockThumb() && !(thumbnail instanceof NoopDecoder);
	}

}
