package com.melnevo.index.webhook;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** Sends webhook payloads as JSON by POST to the URL that the server option {@value #URL_OPTION_NAME} holds. */
public final class WebhookSender {

	/** The name of the server option holding the webhook URL (a JSON string). */
	public static final String URL_OPTION_NAME = "webhook-url";

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Not instantiable. */
	private WebhookSender() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Sends the payload to the webhook URL; sends nothing if no URL is set. */
	public static void sendWebhook(ServerOptionIndex serverOptionIndex, WebhookPayload<?> payload)
			throws StorageException, ServiceCallException {
		String url = serverOptionIndex.getOption(URL_OPTION_NAME, new TypeReference<String>() {
		});
		if (url == null) {
			LOGGER.info("No webhook URL is set; the {} webhook is not sent.", payload.event());
			return;
		}
		Retrofit.builder(url).withInteractionLogger(LOGGER).create(IWebhookApi.class).post(url, payload);
	}

	/** The receiver of webhooks. */
	interface IWebhookApi extends IRetrofitApi {

		/** Posts the payload (a {@link WebhookPayload}) to the URL as JSON. */
		@POST
		Void post(@Url String url, @Body Object payload) throws ServiceCallException;
	}
}
