/**
 * Polls its target every intervalMs milliseconds until the polled state becomes non-zero. For a
 * GpsReader it reads getStatus and reports a timeout error when that returns 3. For an HttpPostTask
 * it reads getStatus and, on 3, clears the task's connection and shows a request error. With no
 * target it calls midlet.updateProgress and stops once progressState is non-zero. An interrupt
 * only cuts a sleep short.
 */
public final class TimeoutWatcher extends Thread 
{
	Thread target;

	RenraZoMidlet midlet;

	int intervalMs;

	public TimeoutWatcher(Thread target, RenraZoMidlet midlet, int intervalMs) 
	{
		this.target = target;
		this.midlet = midlet;
		this.intervalMs = intervalMs;
	}

	public final void run() 
	{
		short state = 0;
		
		while ((state == 0)) 
		{
			try 
			{
				sleep(intervalMs);

			} catch (InterruptedException e) 
			{
			}
			
			if(target instanceof GpsReader)
			{
				final GpsReader gpsReader = (GpsReader) target;
				
				state = gpsReader.getStatus();
				if (state == 3)
				{
					midlet.handleResultData("error",
							       "Timout for Conn " + gpsReader.url + 
							       "\nConnect GPS and try again" , null);
				}
			}
			else if(target instanceof HttpPostTask)
			{
				final HttpPostTask httpTask = (HttpPostTask) target;

				state = httpTask.getStatus();
				
				if (state == HttpPostTask.TIMEOUT_REACHED)
				{
					// drop the pending connection
					httpTask.httpConnection = null;
					
					midlet.showRequestError(midlet.currentState, "Timout for Host " +
				                            RenraZoMidlet.buildServerUrl() +
				                            "\ncheck MainSettings and your Web Profile");
				}
			}
			else if (target == null)
			{
				midlet.updateProgress();
				state = midlet.progressState;
			}
		}
	}
}
