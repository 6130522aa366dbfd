/*
 * Server reply type that adds nothing to ApiResponse's own parsing.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

public class StoreOffers extends ApiResponse {
}
