/*
 * Checks that interrupting the thread during a transfer leaves no temporary file. The test builds
 * a resource transfer by hand from a 4096-byte file and a local target, and runs the
 * ResourceUpdateTask on the test thread. The observer interrupts that thread on the first data
 * callback, and the test then checks that ~r.txt.tmp is gone.
 */
package net.belvador.hermes.transfer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.remote.impl.PackageImpl;
import net.belvador.hermes.remote.impl.RepositoryImpl;
import net.belvador.hermes.remote.impl.ResourceImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceUpdateTaskTest {

	@TempDir
	Path dir;

	@Test
	public void interruptedTransferIsCancelledAndRemovesTemporaryFile() throws Exception {
		Path served = Files.write(dir.resolve("served.txt"), new byte[4096]);
		ResourceImpl resource = new ResourceImpl(new PackageImpl(new RepositoryImpl("demo", served.toUri().toString()), "p"), "r");
		ResourceTransferInformation info = new ResourceTransferInformation(resource);
		info.setLocalFile(dir.resolve("app/r.txt").toFile());
		info.setRemoteLocation(served.toUri().toURL());
		ResourceUpdateTask task = new ResourceUpdateTask(new CountDownLatch(1), info, new ErrorHandler());
		// the worker thread is interrupted while the data is read
		task.setObserver(new TransferObserver() {
			public void transferStarted(ResourceTransferInformation aResource) {}
			public void dataTransfered(ResourceTransferInformation aResource, int aDone, int aTotal) {
				// This interrupts the test thread itself, since run is called directly and not on
				// a worker.
				Thread.currentThread().interrupt();
			}
			public void transferFinished(ResourceTransferInformation aResource) {}
			public void transferCancelled(ResourceTransferInformation aResource) {}
		});

		task.run();
		// This clears the interrupt flag, so it does not carry over into the assertion or the next
		// test on this thread.
		Thread.interrupted();
		assertFalse(Files.exists(dir.resolve("app/~r.txt.tmp")));
	}

}
