/*
 * Carries reader settings, an embedding flag and a cache directory, from one Android activity to
 * the next. The settings live in a serializable State. putIntoIntent Java-serializes that State
 * into the "service" extra. getFromIntent or getFromIntentOrCreate rebuild a service from that
 * extra, replacing the state the constructor set up.
 */
package com.welterel.areader.android;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class AReaderService {
	private Context context;

	/**
	 * The state field initializer runs before this body, so setCacheDir writes into a fresh State.
	 */
	public AReaderService(Context context) {
		this.context = context;
		setCacheDir(new File(context.getCacheDir(), "AReader"));
	}

	public boolean isEmbedding() {
		return state.embedding;
	}

	public void setEmbedding(boolean embedding) {
		state.embedding = embedding;
	}

	static class State implements Serializable {
		private static final long serialVersionUID = 8588032752008929178L;

		public boolean embedding = true;
		public File cacheDir = new File("");

	}

	private State state = new State();

	public File getCacheDir () {
		return state.cacheDir;
	}

	public void setCacheDir(File cacheDir) {
		state.cacheDir = cacheDir;
	}

	public void openSplashActivity() {
		Intent intent = new Intent(context, SplashActivity.class);

		putIntoIntent(intent);

		context.startActivity(intent);
	}

	ResourceManager createResourceManager() {
		return new ResourceManager(getCacheDir());
	}

	/**
	 * Closing the ObjectOutputStream flushes its buffered bytes into baos before toByteArray reads
	 * them. Any IOException is rethrown as Error.
	 */
	byte[] toByteArray() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			oos.writeObject(state);

			oos.close();
			baos.close();

			return baos.toByteArray();
		} catch (IOException e) {
			throw new Error(e);
		}

	}

	void putIntoIntent(Intent intent) {
		intent.putExtra("service", toByteArray());
	}

	/**
	 * resolveClass accepts only State and File, so a stream naming any other class fails with
	 * InvalidClassException. That failure and every other one, including a null array from a
	 * missing extra, surfaces as Error.
	 */
	static AReaderService fromByteArray(Context context, byte[] data)  {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!State.class.getName().equals(name) && !File.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected serialized class");
					}
					return super.resolveClass(desc);
				}
			};

			State state = (State)ois.readObject();

			ois.close();
			bais.close();

			AReaderService service = new AReaderService(context);
			// Replacing the state after construction makes the serialized cache directory win over
			// the one derived from context.
			service.state = state;

			return service;

		} catch (Exception e) {
			throw new Error(e);
		}
	}

	static AReaderService getFromIntent(Context context, Intent intent) {
		return fromByteArray(
			context,
			intent.getByteArrayExtra("service")
		);
	}

	/**
	 * With no extra, the new service keeps the context cache directory but has embedding turned
	 * off, unlike the State default of true.
	 */
	static AReaderService getFromIntentOrCreate(Context context, Intent intent) {
		byte[] data = intent.getByteArrayExtra("service");

		if (data!=null) {
			return fromByteArray(context, data);
		} else {
			AReaderService service = new AReaderService(context);
			service.setEmbedding(false);
			return service;
		}
	}
}
