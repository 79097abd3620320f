package com.melnevo.core.rest.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** Creates clients of REST APIs described by {@link IRetrofitApi} interfaces; JSON is read with Jackson. */
public final class Retrofit {

	/** Reads and writes JSON; fields the classes lack are ignored. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	/** Not instantiable. */
	private Retrofit() {
	}

	/** Starts a builder for clients of the API at the given base URL. */
	public static Builder builder(String baseUrl) {
		return new Builder(baseUrl);
	}

	/** Builds a client of a REST API. */
	public static final class Builder {

		/** The base URL, ending with a slash. */
		private final String baseUrl;

		/** The headers sent with every request. */
		private final Map<String, String> headers = new LinkedHashMap<>();

		/** The logger of the requests, or null. */
		private Logger interactionLogger;

		/** Creates the builder. */
		private Builder(String baseUrl) {
			this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		}

		/** Sends the given header with every request. */
		public Builder withHeader(String name, String value) {
			headers.put(name, value);
			return this;
		}

		/**
		 * Authenticates every request with the given user name and password (or access token), sent with HTTP basic
		 * authentication, which servers that also take NTLM accept.
		 */
		public Builder withBasicNTLMAuthentication(String username, String password) {
			return withHeader("Authorization", Credentials.basic(username, password, StandardCharsets.UTF_8));
		}

		/** Logs every request and its status to the given logger, marked as {@link LoggingUtils#INTERACTION}. */
		public Builder withInteractionLogger(Logger logger) {
			interactionLogger = logger;
			return this;
		}

		/** Creates the client of the given API. */
		public <T extends IRetrofitApi> T create(Class<T> api) {
			OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
				Request.Builder request = chain.request().newBuilder();
				headers.forEach(request::header);
				okhttp3.Response response = chain.proceed(request.build());
				if (interactionLogger != null) {
					interactionLogger.atDebug().withMarker(LoggingUtils.INTERACTION).log("{} {} -> {}",
							chain.request().method(), chain.request().url(), response.code());
				}
				return response;
			}).build();
			return new retrofit2.Retrofit.Builder().baseUrl(baseUrl).client(client)
					.addConverterFactory(JacksonConverterFactory.create(MAPPER))
					.addCallAdapterFactory(new DirectCallAdapterFactory()).build().create(api);
		}
	}

	/** Makes the call at once for methods that return the body or the response instead of a {@code Call}. */
	private static final class DirectCallAdapterFactory extends CallAdapter.Factory {

		/** {@inheritDoc} */
		@Override
		public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, retrofit2.Retrofit retrofit) {
			Class<?> rawType = getRawType(returnType);
			if (rawType == Call.class) {
				return null;
			}
			boolean wantsResponse = rawType == Response.class;
			Type bodyType = wantsResponse ? getParameterUpperBound(0, (ParameterizedType) returnType) : returnType;
			return new CallAdapter<Object, Object>() {
				/** {@inheritDoc} */
				@Override
				public Type responseType() {
					return bodyType;
				}

				/** {@inheritDoc} */
				@Override
				public Object adapt(Call<Object> call) {
					return execute(call, wantsResponse);
				}
			};
		}

		/** Makes the call and returns the response or its body; failures are thrown as ServiceCallException. */
		private static Object execute(Call<Object> call, boolean wantsResponse) {
			String request = call.request().method() + " " + call.request().url();
			try {
				Response<Object> response = call.execute();
				if (wantsResponse) {
					return response;
				}
				if (!response.isSuccessful()) {
					try (ResponseBody error = response.errorBody()) {
						throw sneakyThrow(new ServiceCallException(request + " failed with " + response.code() + " "
								+ response.message() + (error == null ? "" : ": " + error.string())));
					}
				}
				return response.body();
			} catch (IOException e) {
				throw sneakyThrow(new ServiceCallException(request + " failed: " + e.getMessage(), e));
			}
		}

		/**
		 * Throws the checked exception unchanged; the API methods declare it, so the client's proxy passes it on to
		 * the caller.
		 */
		@SuppressWarnings("unchecked")
		private static <E extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws E {
			throw (E) exception;
		}
	}
}
