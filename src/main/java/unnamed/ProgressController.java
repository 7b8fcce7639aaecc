/*
 * Shows progress for a BaseTask: start builds a gauge running from 1 to the task's interval,
 * advance is polled to step it and then wait out the task's remaining seconds, and finish records
 * the outcome in state and fills the gauge.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import javax.microedition.lcdui.Gauge;

public final class ProgressController {

	public Gauge progressGauge;
	/**
	 * 0 while running, 1 after finish with "complete", 2 after any other finish label, and 99 once
	 * the gauge is full and no seconds remain.
	 */
	public short state;
	public BaseTask task;
	public RenraZoMidlet midlet;

	public ProgressController(RenraZoMidlet midlet) {
		this.midlet = midlet;
	}

	public final void start(BaseTask task) {
		this.task = task;
		this.state = 0;
		this.progressGauge = new Gauge("in progress", false, task.interval, 1);

		this.midlet.skyCanvas.showNotice = false;
		this.midlet.skyCanvas.showStatusBar = !this.midlet.progressInForm;
		if (this.midlet.progressInForm) {
			this.midlet.createForm(this.midlet.serviceId, false, false);
			this.midlet.currentForm.append(" ");
			this.midlet.currentForm.append(this.progressGauge);
			this.midlet.currentForm.addCommand(RenraZoMidlet.helpCommand);
			this.midlet.currentForm.addCommand(RenraZoMidlet.exitCommand);
			this.midlet.showCurrentForm();
		}

		new TaskMonitor(null, this.midlet, 250).start();
	}

	/**
	 * With an interval of 5 the gauge climbs from 1 to 5 over four calls; later calls show
	 * "waiting N" until getRemainingSeconds drops below 1, and then 99 is returned.
	 */
	public final short advance() {
		if (this.state == 0) {
			if (this.progressGauge.getValue() < this.progressGauge.getMaxValue()) {
				this.progressGauge.setValue(this.progressGauge.getValue() + 1);
			} else {
				int remaining;
				if ((remaining = this.task.getRemainingSeconds()) >= 1) {
					this.progressGauge.setLabel(new StringBuffer().append("waiting ").append(remaining).toString());
				} else {
					this.state = 99;
				}
			}
		}
		return this.state;
	}

	public final void finish(String label) {
		this.state = (short) ("complete".equals(label) ? 1 : 2);
		this.progressGauge.setLabel(label);
		this.progressGauge.setValue(this.progressGauge.getMaxValue());

		if (this.midlet.progressInForm) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
		}
	}
}
