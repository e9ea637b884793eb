/*
 * Keeps three BitmapHolders, for the previous, current and next items around position, loaded at
 * the current view size, and is the JobHost their jobs report to. Position, view-size and metadata
 * changes all go through updateLoaders. It reuses holders whose file is still in the window,
 * starts or reprioritises jobs and releases the rest under the loaders lock. The centre image's
 * raw bytes from onBytesDecoded are kept in pictureBytes. They feed re-renders, the metadata
 * GeocodeJob and, when zoom exceeds 1, a RegionTileLayer that decodes tiles for the visible
 * Viewport.
 */
package com.lorsalor.widget;

import static com.lorsalor.thumbnail.BitmapLayout.centerOffset;
import static com.lorsalor.thumbnail.BitmapLayout.fitScale;
import static com.lorsalor.thumbnail.BitmapLayout.rotateRect;
import static com.lorsalor.thumbnail.BitmapLayout.rotatedSize;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseIntArray;

import com.lorsalor.image.Rational;
import com.lorsalor.j.image.BaseImage;
import com.lorsalor.j.image.MediaFile;
import com.lorsalor.j.image.MetaFile;
import com.lorsalor.j.image.MetaParser;
import com.lorsalor.j.image.ThumbRequest;
import com.lorsalor.util.AndroidLogger;
import com.lorsalor.util.DebugLog;
import com.lorsalor.util.Job;
import com.lorsalor.util.JobQueue;
import com.lorsalor.widget.loader.BitmapCallback;
import com.lorsalor.widget.loader.BitmapJob;
import com.lorsalor.widget.loader.GeocodeJob;
import com.lorsalor.widget.loader.ImageLoadJob;
import com.lorsalor.widget.loader.JobHost;
import com.lorsalor.widget.loader.RegionTileLayer;
import com.lorsalor.widget.loader.RescaleJob;
import com.lorsalor.widget.loader.ScaledImageJob;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Correlate a {@link ItemSource} to a view
 */
public class ImageMediator implements JobHost
{
    protected ItemSource<? extends MetaFile> mediaSource;
    private final Context context;
    /**
     * Told of the new centre by setPosition, of finished loads by onJobComplete and of metadata by
     * setLoaderResult. It may be null.
     */
    protected SelectionListener viewListener;
    protected PositionListener positionListener;

    /**
     * Non-null only between startFullImageLoad and releaseFullImage. While set, getActiveLoader
     * returns its tile provider.
     */
    private com.lorsalor.widget.loader.RegionTileLayer pyramidJob;
    /**
     * Created and started on first use by getRendererQueue, so destroy shuts it down only if it
     * exists.
     */
    private RendererJobQueue rendererQueue;
    private boolean metadataEnabled;

    /**
     * jobQueue runs loads and decodes. ioJobQueue takes GeocodeJob metadata reads and the BitmapJobs
     * for files that are already cached.
     */
    protected final com.lorsalor.util.JobQueue<com.lorsalor.util.Job> jobQueue,ioJobQueue;

    /**
     * Width in numerator, height in denominator. It is null while the view has no size, which
     * makes canLoad false.
     */
    private Rational viewSize;
    /**
     * Encoded bytes of the centre file only. They are written under the loaders lock and cleared
     * on every position change.
     */
    protected byte[] pictureBytes;
    /**
     * zoom and the two offsets hold the latest values from updateZoom, which
     * Viewport.updateVisibleRect reads.
     */
    private float zoom;
    private float offsetY;
    private float offsetX;
    /**
     * The centre image's Viewport while a full load is active. When it is null, the next zoom
     * above 1 starts a new full load.
     */
    protected Viewport region;
    protected final boolean enabled = true;

    private DataSetObserver dataObserver=new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            onDataChanged();
        }

        @Override
        public void onInvalidated()
        {
            onDataChanged();
        }

        private void onDataChanged()
        {
            final ImageSlot slot=getActiveLoader();
            if(position>=mediaSource.getSize())
            {
                setPosition(Integer.MAX_VALUE);
            }
            else if(slot!=null && mediaSource.getItemAt(position) != slot.getSource())
            {
                final MediaFile file=(MediaFile)slot.getSource();
                final int newPosition=((SortedArrayAdapter)mediaSource).indexOf(file);
                setPosition(newPosition);
            }
            else
            {
                updateLoaders();
            }
        }
    };

    /**
     * Maps the view onto the centre image's pixels. scale fits the rotated image into viewSize,
     * offsets centre it, and updateVisibleRect turns zoom and pan into the part of the image on
     * screen.
     */
    public class Viewport{
        private final Rect visibleRect=new Rect(),imageRect=new Rect();
        private int offsets[];
        private Rational imageSize;
        private float scale;
        private int orientation;

        private Viewport(BaseImage mediaFile)
        {
            orientation=(int)mediaFile.getRotation();
            setImageSize(mediaFile.getDimensions());
        }

        public float getScale(){
            return scale;
        }

        public void setImageSize(Rational value)
        {
            this.imageSize=value;
            // imageRect stays in unrotated pixel coordinates. Fitting and centring use the rotated
            // size, because that is how the image is shown.
            imageRect.set(0,0,value.numerator,value.denominator);
            final Rational dim=rotatedSize(imageSize,orientation);
            offsets=centerOffset(viewSize.numerator,viewSize.denominator,dim);
            this.scale=fitScale(viewSize.numerator,viewSize.denominator,dim);
        }

        private synchronized void updateVisibleRect()
        {
            // A screen x maps to image x as (x - offset - pan) / (zoom * scale). Example: scale
            // 0.5 and zoom 2 give z = 1. With offsets (0,100), pan (-200,0) and a 1080-wide view,
            // x spans 200 to 1280 and y starts at -100. Values are truncated to int.
            final float z=zoom*scale;
            final float x0=(-offsets[0]-offsetX)/z;
            final float y0=(-offsets[1]-offsetY)/z;
            visibleRect.set((int)x0,(int)y0,(int)(x0+viewSize.numerator/z),(int)(y0+viewSize.denominator/z));
        }

        public synchronized boolean containsVisible(Rect rect)
        {
            // True only when rect covers the whole visible area.
            return rect.contains(visibleRect);
        }

        public Rect getImageRect(){
            // Returns a copy so callers cannot change the stored bounds.
            return new Rect(imageRect);
        }

        public synchronized void getVisibleRect(Rect v){
            v.set(visibleRect);
            // The visible area is computed in display orientation, so it is passed through
            // rotateRect with the image bounds before callers use it.
            rotateRect(v,orientation,imageRect);
        }

        public int getSampleSize(){
            // Uses the combined on-screen scale, so zooming in lowers the sample size.
            return sampleSizeForScale(scale*zoom);
        }

        public int getOrientation(){
            return orientation;
        }
    }

    /**
     * Index 1, the centre, gets 0, index 0 gets 40 and index 2 gets 30. updateLoaders uses these
     * values as sorted keys to fix the order in which the three holders are filled.
     */
    private int priorityFor(int selectedIndex)
    {
        switch(selectedIndex)
        {
            case 1:
                return 0;
            case 0:
                return 40;
            case 2:
                return 30;
            default:
                return 30;
        }
    }

    /**
     * Returns the tile provider if a full image load is active, otherwise the center slot
     */
    public ImageSlot getActiveLoader()
    {
        return pyramidJob != null ? pyramidJob.getTileProvider(): getCenterLoader();
    }

    public BitmapHolder getCenterLoader()
    {
        return loaders[1];
    }

    private int scrollStep(float offsetY)
    {
        // Only the sign counts. A negative offset gives +1, a positive one -1 and zero gives 0.
        int direction = offsetY < 0 ? -1 : offsetY > 0 ? 1 : 0;
        return invert(direction);
    }

    public int invert(int direction)
    {
        return -direction;
    }

    public BitmapHolder getLoaderAt(float scroll)
    {
        final int dir=scrollStep(scroll);
        // dir + 1 is always 0 to 2. Example: offset -5 gives dir 1 and the holder for position +
        // 1.
        return loaders[dir+1];
    }

    /**
     * Holders for the previous, current and next positions
     */
    protected final BitmapHolder[] loaders=new BitmapHolder[3];
    /**
     * Integer.MAX_VALUE means no selection.
     */
    protected int position = Integer.MAX_VALUE;

    @Override
    public Rational getTargetSize()
    {
        return viewSize;
    }

    public byte[] getPictureBytesFor(MediaFile file)
    {
        synchronized(loaders)
        {
            // Identity check, so bytes are handed out only for the exact object at the current
            // position.
            return file == getCurrentFile() ? pictureBytes : null;
        }
    }

    /**
     * metadataEnabled also gates the metadata job in onBytesDecoded. Enabling releases the center holder
     * so it reloads. Disabling clears every holder's task.
     */
    public void setMetadataEnabled(boolean value)
    {
        metadataEnabled = value;
        if(metadataEnabled)
        {
            synchronized(loaders)
            {
                // With the centre slot emptied, updateLoaders builds a new job for the centre file
                // instead of reusing the finished holder.
                releaseLoader(1);
            }
            updateLoaders();
        }
        else
        {
            synchronized(loaders)
            {
                for(BitmapHolder holder: loaders)
                {
                    // The cast selects the MetaParser overload of setTask.
                    if(holder != null) holder.setTask((MetaParser)null);
                }
            }
        }
    }

    public void setViewSize(int width,int height)
    {
        if(viewSize == null || viewSize.numerator != width || viewSize.denominator != height)
        {
            // A 0x0 size clears viewSize and so stops loading. Any change drops the full image,
            // whose Viewport was fitted to the old size.
            if(width==0 && height==0) viewSize=null;
            else viewSize = new Rational(width, height);
            releaseFullImage();
            updateLoaders();
        }
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    public ImageMediator(Context context)
    {
        this.context = context;
        jobQueue = new com.lorsalor.util.JobQueue<>();
        ioJobQueue = new com.lorsalor.util.JobQueue("NoIOJobQueue",3);
    }

    public void setViewListener(SelectionListener listener) {
        viewListener = listener;
    }

    public void setPositionListener(PositionListener positionListener)
    {
        this.positionListener = positionListener;
    }

    public void setDataSource(ItemSource<? extends MetaFile> mediaSource)
    {
        // Only stores the source. Position and holders are not refreshed here.
        this.mediaSource = mediaSource;
    }

    /**
     * Without a holder, one is made for the file. With one, its current job is cancelled and
     * detached first so only the new job writes to it. The ImageJob constructor then makes the new
     * job the holder's callback.
     */
    protected ImageJob createJob(MediaFile mediaFile,BitmapHolder dest)
    {
        if(dest == null)
        {
            dest=new BitmapHolder(mediaFile);
        }
        else
        {
            //We need to stop any existing loaders.
            final ImageJob oldJob = dest.getCallback();
            if(oldJob != null)
            {
                oldJob.cancel();
                dest.setCallback(null);
            }
        }
        final ImageJob resultJob;

        if(mediaFile instanceof BaseImage)
        {
            // BaseImage files are decoded by ScaledImageJob, which can hand its bytes to
            // onBytesDecoded. Other media files get a ThumbnailJob.
            resultJob= new com.lorsalor.widget.loader.ScaledImageJob((BaseImage)mediaFile, this, dest);
        }
        else
        {
            resultJob=new com.lorsalor.widget.loader.ThumbnailJob(mediaFile,this,dest);
        }
        return resultJob;
    }

    protected static boolean isSimpleFile(MetaFile file)
    {
        // True for non-media items and for media files that have a thumbnail where isNotStockThumb
        // is false. submitJob sends these through ImageLoadJob and the rest through BitmapJob.
        return !(file instanceof MediaFile) || (((MediaFile)file).hasThumbnail() && !((MediaFile)file).isNotStockThumb());
    }

    public void start()
    {
        jobQueue.start();
        ioJobQueue.start();
    }

    public void resetPosition()
    {
        // Same as moving to no position: holders are released, the full image is dropped and
        // listeners are told.
        setPosition(Integer.MAX_VALUE);
    }

    public void refresh()
    {
        updateLoaders();
    }

    private RendererJobQueue getRendererQueue()
    {
        if(rendererQueue == null)
        {
            rendererQueue = new RendererJobQueue();
            rendererQueue.start();
        }
        return rendererQueue;
    }

    /**
     * Cancels and releases the holder at the given index
     */
    private void releaseLoader(int index)
    {
        if(loaders[index] != null)
        {
            final ImageJob job = loaders[index].getCallback();
            if(job != null)
            {
                job.cancel();
            }
            loaders[index].recycle();
            loaders[index] = null;
        }
    }

    /**
     * Resolve whether to reuse job, or replace with new one
     * @return New job, or null if none
     */
    protected ImageJob resolveJob(final int priorityIndex, final BitmapHolder oldResult)
    {
        final ImageJob newJob;
        final MediaFile file = oldResult.getSource();
        //If the key is different, the old job is no longer valid.
        if((oldResult.getKey() != null && !oldResult.getKey().equals(viewSize)) || oldResult.getRotation() != file.getRotation())
        {
            //We can scale the bitmap down quickly if we're going down in size and we have data to do it
            if(oldResult.getBitmap() != null && oldResult.getKey().numerator >= viewSize.numerator)
            {
                // Example: the key is 1080x1920 and the view is now 720x1280. 1080 >= 720 and a
                // bitmap exists, so RescaleJob shrinks it instead of decoding again.
                newJob=new com.lorsalor.widget.loader.RescaleJob(oldResult,this);
            }
            else
            {
                // Growing, or no bitmap yet, needs a new decode into the same holder.
                newJob=createJob(file,oldResult);
            }
        }
        else
        {
            //Otherwise the old job can be reused, but priority needs to be updated.
            newJob=null;
            final ImageJob oldJob = oldResult.getCallback();
            if(oldJob != null)
            {
                oldJob.setPriority(priorityFor(priorityIndex));
            }
        }
        return newJob;
    }

    protected boolean canLoad()
    {
        // If any of these fails, updateLoaders releases every holder and reports no centre.
        return enabled && position != Integer.MAX_VALUE && viewSize != null;
    }

    /**
     * Start jobs for the 3 nearby positions
     * @return <b>true</b> if there is a center loader
     */
    protected boolean updateLoaders()
    {
        if(canLoad())
        {
            final BitmapHolder[] newLoaders = new BitmapHolder[3];
            final SparseIntArray index = new SparseIntArray(loaders.length);
            //Sample the loaders in highest priority order
            for(int i = 0; i < loaders.length; i++)
            {
                // Keys 40, 0 and 30 for indexes 0, 1 and 2. SparseIntArray keeps keys sorted, so
                // the walk below visits the centre, then the next, then the previous item.
                index.put(priorityFor(i), i);
            }
            // Two equal priorities would overwrite one entry and leave a neighbour unfilled, so
            // the size is checked.
            if(index.size() != loaders.length)
            {
                Log.wtf(AndroidLogger.loggerName,"ImageMediator.updateScaledLoaders() - fewer priorities than results");
            }
            synchronized(loaders)
            {
                for(int i = 0; i < index.size(); i++)
                {
                    final int srcIndex = index.valueAt(i);
                    // srcIndex 0 to 2 maps to position - 1 to position + 1. Example: at position 0
                    // the previous target is -1, so it is skipped and that slot stays null.
                    final int target = position + srcIndex - 1;
                    if(target >= 0 && target < mediaSource.getSize())
                    {
                        final MetaFile file = mediaSource.getItemAt(target);
                        if(file instanceof MediaFile)
                        {
                            final ImageJob job;
                            final MediaFile m=(MediaFile)file;
                            // Matched by identity, so a file still in the window keeps its holder
                            // and bitmap even when its slot shifts.
                            final int resultIndex = indexOfFile(m);
                            if(resultIndex >= 0)
                            {
                                final BitmapHolder oldResult = loaders[resultIndex];
                                newLoaders[srcIndex] = oldResult;
                                // Clearing the old slot stops the release loop below from
                                // recycling a holder that moved into newLoaders.
                                loaders[resultIndex] = null;
                                job = resolveJob(srcIndex, oldResult);
                            }
                            else
                            {
                                job=createJob(m, null);
                                // createJob made the holder, so it is taken from the job.
                                newLoaders[srcIndex] = (BitmapHolder) job.getLoader();
                            }
                            if(job != null)
                            {
                                // Both new and rescale jobs get the priority of the slot they now
                                // fill.
                                job.setPriority(priorityFor(srcIndex));
                                //Reuse the already decoded bytes for the center image
                                if(srcIndex==1 && resultIndex==1 && pictureBytes!=null && job instanceof ScaledImageJob)
                                {
                                    // Only when the centre stays the centre and its bytes are
                                    // kept. The job then redraws from pictureBytes on the renderer
                                    // queue instead of reading the file through jobQueue.
                                    final ScaledImageJob ij=(ScaledImageJob) job;
                                    ij.setData(pictureBytes);
                                    getRendererQueue().addJob(ij,job);
                                }
                                else
                                {
                                    jobQueue.addJob(job, job);
                                }
                            }
                        }
                    }
                }

                // Any old slot still non-null holds a file that left the window, so it is
                // cancelled and recycled before the new array takes its place.
                for(int i = 0; i < loaders.length; i++)
                {
                    releaseLoader(i);
                    loaders[i] = newLoaders[i];
                }

                // Example: setPosition cleared pictureBytes, but the reused centre holder's job
                // had already finished and been detached. The holder is then left without a
                // callback and gets a new job at priority 50, so its bytes are loaded again.
                if(pictureBytes == null)
                {
                    final BitmapHolder centerLoader = loaders[1];
                    if(centerLoader != null &&  centerLoader.getSource() instanceof BaseImage)
                    {
                        final ImageJob currentJob = centerLoader.getCallback();
                        boolean orphanHolder=currentJob == null;
                        if(orphanHolder)
                        {
                            ImageJob job=createJob(centerLoader.getSource(),centerLoader);
                            job.setPriority(50);
                            jobQueue.addJob(job,job);
                        }
                        else if(currentJob instanceof RescaleJob)
                        {
                            Log.wtf(AndroidLogger.loggerName, "ImageMediator2.updateScaledLoader() ScaledDownImageJob called with null ImageBuffer");
                        }
                    }
                }
            }
        }
        else
        {
            // Nothing can load, so every holder is cancelled and freed and the return value is
            // false.
            for(int i = 0; i < loaders.length; i++) releaseLoader(i);
        }
        return loaders[1] != null;
    }

    private int indexOfFile(MediaFile mediaFile)
    {
        // Identity match against the current holders. Returns -1 when the file is not in the
        // window.
        for(int j = 0; j < loaders.length; j++)
        {
            final BitmapHolder r = loaders[j];
            if(r != null && r.getSource() == mediaFile)
            {
                return j;
            }
        }
        return -1;
    }

    /**
     * Called by view to indicate scrolling movement.
     * @param offsetX relative to display.
     */
    public void scrollBy(float offsetX)
    {
        // Moves one item per call whatever the offset size. A step past either end becomes no
        // position in setPosition.
        setPosition(position+scrollStep(offsetX));
    }

    /**
     * Stops a fling the viewer still runs, so what is cast next is the region shown.
     */
    public void stopScroll()
    {
        if(viewListener instanceof PhotoViewer)
        {
            ((PhotoViewer) viewListener).stopFling();
        }
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int pos)
    {
        if(position != pos)
        {
            synchronized(loaders)
            {
                // Dropped before the position moves, so the old file's bytes are not served or
                // decoded for the new one.
                pictureBytes=null;
            }
            // Out-of-range values, negatives included, become Integer.MAX_VALUE.
            if(pos >= 0 && pos < mediaSource.getSize()) position = pos;
            else position = Integer.MAX_VALUE;
            releaseFullImage();
            // The view hears about a new centre only when one exists. The position listener hears
            // every change, including a change to no position.
            if(updateLoaders() && viewListener != null)
            {
                viewListener.onSelected(loaders[1],true);
            }
            if(positionListener != null) positionListener.onPositionChanged(position);
        }
    }

    /**
     * Cancels and releases the full image job, if any
     */
    public void releaseFullImage()
    {
        if(pyramidJob != null)
        {
            pyramidJob.cancel();
            pyramidJob.release();
            pyramidJob=null;
            // Clearing region makes the next zoom above 1 start a new full load.
            region =null;
        }
    }

    /**
     * currentCrop holds the x then y pan. At zoom 1 or below the values are only stored.
     */
    public void updateZoom(float[] currentCrop, float zoom)
    {
        this.zoom = zoom;
        this.offsetX=currentCrop[0];
        this.offsetY=currentCrop[1];
        if(zoom>1f)
        {
            // The first zoom above 1 builds the Viewport and tile layer for the centre image when
            // its dimensions are known. Later calls only update what is visible.
            if(region ==null)
            {
                final MediaFile mediaFile = getCenterImage();
                if(mediaFile instanceof BaseImage)
                {
                    if(mediaFile.getDimensions()!=null)
                    {
                        startFullImageLoad((BaseImage) mediaFile);
                        requestFullImage();
                    }
                }
            }
            else
            {
                requestFullImage();
            }
        }
    }

    protected void startFullImageLoad(BaseImage mediaFile)
    {
        region = new Viewport(mediaFile);
        pyramidJob = new RegionTileLayer(mediaFile,ImageMediator.this, region);
        if(pictureBytes==null && loaders[1]!=null)
        {
            final ImageJob scaledJob=loaders[1].getCallback();
            if(scaledJob!=null)
            {
                // While the bytes are still outstanding, the centre's pending scaled job moves to
                // priority 20.
                scaledJob.setPriority(20);
            }
        }
    }

    /**
     * To be called only after startFullImageLoad() has been called
     */
    protected void requestFullImage()
    {
        region.updateVisibleRect();
        // Tiles are queued only once bytes exist. Otherwise onBytesDecoded queues the tile layer
        // when they arrive.
        if(!pyramidJob.checkReady())
        {
            if(pictureBytes!=null)
            {
                getRendererQueue().addJob(pyramidJob, pyramidJob);
            }
        }
    }

    public MetaFile getCurrentFile()
    {
        return position==Integer.MAX_VALUE ? null : mediaSource.getItemAt(position);
    }


    protected MediaFile getCenterImage()
    {
        final BitmapHolder centerRef=loaders[1];
        return centerRef!=null? (MediaFile)centerRef.getSource() : null;
    }

    public void onBytesDecoded(ScaledImageJob job, byte[] pictureBytes)
    {
        boolean composite;
        synchronized(loaders)
        {
            final BitmapHolder centerRef = loaders[1];
            // The parameter shadows the field. The field is set only when the job's file is still
            // the centre.
            composite=centerRef !=null&& centerRef.getSource()==job.mediaFile;
            if(composite)
            {
                this.pictureBytes = pictureBytes;
                final Bitmap bitmap = centerRef.getBitmap();
                if(bitmap==null)
                {
                    // A centre holder with no bitmap yet gets the job back on the renderer queue
                    // to draw from the bytes. A holder that has one is detached instead.
                    getRendererQueue().enqueue(job);
                }
                else
                {
                    centerRef.setCallback(null);
                }
            }
        }
        if(composite)
        {
            // A full load waiting for bytes can start once the centre's bytes arrive.
            if(pyramidJob!=null) getRendererQueue().addJob(pyramidJob,pyramidJob);
        }
        else
        {
            // Jobs whose file is not the centre are put back on the renderer queue to draw.
            getRendererQueue().enqueue(job);
        }

        //And the metadata can be read from the bytes
        if(metadataEnabled && pictureBytes!=null)
        {
            final GeocodeJob sj = new GeocodeJob(job.mediaFile, pictureBytes, this);
            // Metadata is read from the same bytes on ioJobQueue, at priority 20 for the centre
            // and 30 otherwise.
            sj.setPriority(composite ? 20 : 30);
            ioJobQueue.addJob(sj,sj);
        }
    }

    public void setLoaderResult(MediaFile mediaFile,MetaParser task)
    {
        final BitmapHolder r;
        final int index;
        synchronized(loaders)
        {
            index=indexOfFile(mediaFile);
            // Found under the lock, updated outside it. Files no longer in the window are ignored.
            r =index>=0 ? loaders[index] : null;
        }

        if(r != null)
        {
            r.setTask(task);
            if(viewListener!=null)
            {
                // The listener is told whether the holder is the centre.
                viewListener.onMetadataChanged(r,index==1);
            }
        }
    }

    @Override
    public void onJobComplete(final ImageJob job, ImageSlot loader)
    {
        final SelectionListener listener=viewListener;
        // Tile provider results go to the listener without their callback being cleared. The
        // centre holder is shown and then detached. Any other holder is only detached.
        final boolean composite = loader==loaders[1];
        //Layout only if the loader/job is current.
        if(loader instanceof com.lorsalor.widget.loader.RegionTileLayer.TileProvider && listener!=null)
        {
            listener.onSelected(loader,composite);
        }
        else if(loader==loaders[1])
        {
            if(listener!=null) listener.onSelected(loader,composite);
            loader.setCallback(null);
        }
        else
        {
            loader.setCallback(null);
        }
    }

    @Override
    public void onJobFailed(ImageJob ij, Throwable t)
    {
        // Logged at FINE level, then retried while canRetry allows it. Past that limit the job is
        // dropped.
        DebugLog.logEncodedThrowable(Level.FINE,ImageJob.encodedKey,t);
        if(ij.canRetry())
        {
            // Clears the cancel request so the retried decode is not aborted at once.
            ij.reset();
            if(ij instanceof RegionTileLayer)
            {
                // For a tile layer, the current pyramidJob, if any, is queued again.
                if(pyramidJob!=null) getRendererQueue().addJob(pyramidJob,pyramidJob);
            }
            else
            {
                jobQueue.addJob(ij, ij);
            }
        }
    }

    public void destroy()
    {
        // Resetting first cancels and releases every holder before the queues stop.
        resetPosition();
        jobQueue.shutdown();
        if(rendererQueue!=null)
        {
            rendererQueue.shutdown();
        }
        ioJobQueue.shutdown();
    }

    public void recycleBitmap(Bitmap bitmap)
    {
        // Only bitmaps that ImageLoadJob does not report as cached are recycled.
        if(bitmap!=null && !ImageLoadJob.isCached(bitmap))
        {
            bitmap.recycle();
        }
    }

    /**
     * Submits Job to load thumbnails.
     *
     * @param mediaFile MetaFile to load
     * @return The submitted or already queued Job, or null if job was skipped
     */
    public com.lorsalor.util.Job submitJob(MetaFile mediaFile, ThumbRequest request, BitmapCallback callback)
    {
        final com.lorsalor.util.Job job;
        if(isSimpleFile(mediaFile))
        {
            // A null from load means nothing to submit, and null is returned.
            final com.lorsalor.widget.loader.ImageLoadJob loadJob=com.lorsalor.widget.loader.ImageLoadJob.load(request,mediaFile,callback);
            if(loadJob==null)
            {
                job=null;
            }
            else
            {
                // Lookup and add happen under the queue's lock, so callers for the same thumbnail
                // share one queued job. If the existing job turns down the extra callback, the new
                // job is queued instead.
                synchronized(jobQueue)
                {
                    final com.lorsalor.widget.loader.ImageLoadJob existingJob=(com.lorsalor.widget.loader.ImageLoadJob)jobQueue.getJob(loadJob);
                    if(existingJob==null || !existingJob.addListener(callback))
                    {
                        jobQueue.addJob(loadJob,loadJob);
                        job=loadJob;
                    }
                    else
                    {
                        job=existingJob;
                    }
                }
            }
        }
        else
        {
            final MediaFile mf=(MediaFile) mediaFile;
            request.path =mf.getHexId();
            final BitmapJob bitmapJob = new BitmapJob(request, mf,callback,true);
            // Files already cached go to ioJobQueue, the rest to jobQueue.
            final JobQueue<Job> targetQueue= mf.isCached() ? ioJobQueue : jobQueue;
            targetQueue.addJob(bitmapJob,bitmapJob);
            job=bitmapJob;
        }
        return job;
    }

    public static int sampleSizeForScale(float scale)
    {
        // f is the shrink factor. Example: scale 0.3 gives f 3.33 and sample 2, and scale 0.05
        // gives f 20 and sample 16.
        final float f=1f/scale;
        final int sample;
        if(f<2f)
        {
            sample=1;
        }
        else if(f<4f)
        {
            sample=2;
        }
        else if(f<16f)
        {
            sample=4;
        }
        else if(f<256f)
        {
            sample=16;
        }
        else
        {
            sample=4;
        }
        return sample;
    }

    public float getDisplayScale()
    {
        // Returns 1 when there is no position, the item is not a MediaFile, or its dimensions or
        // the view size are unknown.
        if(position!=Integer.MAX_VALUE)
        {
            MetaFile file=mediaSource.getItemAt(position);
            if(file instanceof MediaFile)
            {
                Rational r=((MediaFile)file).getDimensions();
                if(r!=null && viewSize!=null)
                {
                    return fitScale(viewSize.numerator,viewSize.denominator,rotatedSize(r,((MediaFile)file).getRotation()));
                }
            }
        }
        return 1f;
    }

    public BitmapRegionDecoder createDecoder(BaseImage image) throws IOException
    {
        final byte[] bytes;
        // The reference is taken under the lock, and the decoder is refused unless the bytes
        // belong to image as the current file.
        synchronized(loaders)
        {
            bytes = pictureBytes;
            if(bytes==null)
            {
                throw new IOException("ImageMediator.createDecoder() called with null pictureBytes");
            }
            else if(image!=getCurrentFile())
            {
                throw new IOException("ImageMediator.createDecoder() called with wrong MediaFile");
            }
        }
        BitmapRegionDecoder decoder=BitmapRegionDecoder.newInstance(bytes,0,bytes.length,true);
        Rational dim=image.getDimensions();
        // When the decoded pixel size differs from the recorded dimensions, the image is corrected
        // and the Viewport refitted, so its scale and offsets match the real bitmap.
        if(dim==null || dim.numerator != decoder.getWidth() || dim.denominator != decoder.getHeight())
        {
            image.setSize(new Rational(decoder.getWidth(),decoder.getHeight()));
            if(region!=null) region.setImageSize(image.getDimensions());
        }
        return decoder;
    }
}
