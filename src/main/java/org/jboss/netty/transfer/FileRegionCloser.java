/*
 * Releases a Netty FileRegion once its write future completes, and ignores progress. releaseRegion
 * takes and clears the field under the object's lock, so releaseExternalResources runs at most
 * once even if also called directly. The release itself runs outside the lock.
 */
package org.jboss.netty.transfer;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.FileRegion;

public final class FileRegionCloser implements ChannelFutureProgressListener
{
  private FileRegion region = null;
  
  public FileRegionCloser(FileRegion region)
  {
    this.region = region;
  }
  
  @Override
  public final void operationComplete(ChannelFuture future)
  {
    releaseRegion();
  }
  
  @Override
  public final void operationProgressed(ChannelFuture future, long amount, long current, long total) {}
  
  public final void releaseRegion()
  {
    FileRegion region;
    synchronized (this)
    {
      region = this.region;
      if (region == null) {
        return;
      }
      this.region = null;
    }
    region.releaseExternalResources();
  }
}
