/*
 * Starts Hyper server processes from the executables that HyperServiceDeployment locates, with
 * telemetry off and an empty log configuration. Each process is returned inside a wrapper that
 * exposes its endpoint, its open state and shutdown, where close both shuts the process down and
 * releases it.
 */
package org.talend.components.tableau.hyper.service;

import com.vallalor.hyperapi.Endpoint;
import com.vallalor.hyperapi.HyperProcess;
import com.vallalor.hyperapi.Telemetry;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.util.HyperProcessParameter;
import org.talend.components.tableau.hyper.util.Utils;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
@Slf4j
public class HyperService extends BaseService {

	private static final long serialVersionUID = -165222807828525749L;

	private static final String USER_AGENT = "";

	@Service
	private I18n i18n;

	@Service
	private HyperServiceDeployment hyperServiceDeployment;

	public HyperProcessWrapper newHyperProcess() {
		Path pathToHyper = hyperServiceDeployment.findHyperPath();
		Map<String, String> parameters = new HashMap<>();
		parameters.put(HyperProcessParameter.LOG_CONFIG.getKey(), ""); // disabled
		// The HyperProcess is built through Utils.invokeInLoader with HyperProcess's own class
		// loader passed in.
		HyperProcess process = Utils.invokeInLoader(() -> {
			// -- create HyperProcess
			return new HyperProcess(pathToHyper, Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, USER_AGENT, parameters);
		}, HyperProcess.class.getClassLoader());
		log.debug(i18n.systemHyperStarted(System.identityHashCode(process)));
		return new HyperProcessWrapper(process);
	}

	@RequiredArgsConstructor
	public static final class HyperProcessWrapper implements AutoCloseable {

		/**
		 * The process to close
		 */
		private final HyperProcess process;

		/**
		 * Shuts the server down before closing the handle, so callers need a single close to end
		 * the process.
		 */
		@Override
		public void close() {
			process.shutdown();
			process.close();
		}

		/**
		 * Passes a shutdown timeout in milliseconds straight to the process.
		 */
		public void shutdown(final int timeoutMs) {
			process.shutdown(timeoutMs);
		}

		public void shutdown() {
			process.shutdown();
		}

		public Endpoint getEndpoint() {
			return process.getEndpoint();
		}

		public boolean isOpen() {
			return process.isOpen();
		}
	}
}
