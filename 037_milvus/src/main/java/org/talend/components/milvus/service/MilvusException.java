/*
 * Unchecked exception that carries a MilvusExceptionCode, so the health check can branch on the
 * kind of failure.
 */
package org.talend.components.milvus.service;

import lombok.Getter;

public class MilvusException extends	RuntimeException {

	@Getter
	private final MilvusExceptionCode milvusExceptionCode;


	public MilvusException(final MilvusExceptionCode milvusExceptionCode, final String message) {
		super(message);
		this.milvusExceptionCode = milvusExceptionCode;
	}
}
