/*
 * Holds the outcome of a graph build: a success flag, a duration, three counts, and lists of error
 * and warning messages. Jackson serializes it through the @JsonProperty getters and setters, and
 * @Schema describes it for OpenAPI. Values can be set through the all-args constructor, the fluent
 * setters that return this, the plain setters, or the nested Builder. builder() starts from an
 * empty object, while toBuilder() starts from a copy of every field of an existing one. equals and
 * hashCode cover all seven fields, including list contents.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Результат полного/инкрементального построения графа (внутренний/диагностика)
 */
@Schema(
    name = "LinkGraphBuildResult",
    description = "Результат полного/инкрементального построения графа (внутренний/диагностика)")
public class LinkGraphBuildResult {

  /**
   * Nullable Boolean, so an unset result (null) is distinct from false, and equals treats the two
   * as different.
   */
  private @Nullable Boolean success;

  private @Nullable Long durationMs;

  private @Nullable Integer totalPages;

  private @Nullable Integer totalLinks;

  private @Nullable Integer totalAttachments;

  @Valid
  private List<String> errors = new ArrayList<>();

  @Valid
  private List<String> warnings = new ArrayList<>();

  public LinkGraphBuildResult() {
    super();
  }

  /**
   * Constructor with all args parameters
   *
   * @param success The success parameter
   * @param durationMs The durationMs parameter
   * @param totalPages The totalPages parameter
   * @param totalLinks The totalLinks parameter
   * @param totalAttachments The totalAttachments parameter
   * @param errors The errors parameter
   * @param warnings The warnings parameter
   */
  public LinkGraphBuildResult(
      @Nullable Boolean success, @Nullable Long durationMs, @Nullable Integer totalPages, @Nullable Integer totalLinks, @Nullable Integer totalAttachments, List<String> errors, List<String> warnings) {
    // Each argument is stored as given, with no null checks.
    this.success = success;
    this.durationMs = durationMs;
    this.totalPages = totalPages;
    this.totalLinks = totalLinks;
    this.totalAttachments = totalAttachments;
    // The caller's list objects are kept rather than copied, so later changes to those lists show
    // up in this object. A null list is also accepted here.
    this.errors = errors;
    this.warnings = warnings;
  }

  /**
   * Fluent setters return this so calls can be chained. The Builder's methods delegate to these.
   */
  public LinkGraphBuildResult success(@Nullable Boolean success) {
    this.success = success;
    return this;
  }

  /**
   * Get success
   * @return success
  */
  
  @Schema(name = "success", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("success")
  public @Nullable Boolean getSuccess() {
    return success;
  }

  @JsonProperty("success")
  public void setSuccess(@Nullable Boolean success) {
    this.success = success;
  }

  public LinkGraphBuildResult durationMs(@Nullable Long durationMs) {
    this.durationMs = durationMs;
    return this;
  }

  /**
   * Get durationMs
   * @return durationMs
  */
  
  @Schema(name = "durationMs", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("durationMs")
  public @Nullable Long getDurationMs() {
    return durationMs;
  }

  @JsonProperty("durationMs")
  public void setDurationMs(@Nullable Long durationMs) {
    this.durationMs = durationMs;
  }

  public LinkGraphBuildResult totalPages(@Nullable Integer totalPages) {
    this.totalPages = totalPages;
    return this;
  }

  /**
   * Get totalPages
   * @return totalPages
  */
  
  @Schema(name = "totalPages", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalPages")
  public @Nullable Integer getTotalPages() {
    return totalPages;
  }

  @JsonProperty("totalPages")
  public void setTotalPages(@Nullable Integer totalPages) {
    this.totalPages = totalPages;
  }

  public LinkGraphBuildResult totalLinks(@Nullable Integer totalLinks) {
    this.totalLinks = totalLinks;
    return this;
  }

  /**
   * Get totalLinks
   * @return totalLinks
  */
  
  @Schema(name = "totalLinks", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalLinks")
  public @Nullable Integer getTotalLinks() {
    return totalLinks;
  }

  @JsonProperty("totalLinks")
  public void setTotalLinks(@Nullable Integer totalLinks) {
    this.totalLinks = totalLinks;
  }

  public LinkGraphBuildResult totalAttachments(@Nullable Integer totalAttachments) {
    this.totalAttachments = totalAttachments;
    return this;
  }

  /**
   * Get totalAttachments
   * @return totalAttachments
  */
  
  @Schema(name = "totalAttachments", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalAttachments")
  public @Nullable Integer getTotalAttachments() {
    return totalAttachments;
  }

  @JsonProperty("totalAttachments")
  public void setTotalAttachments(@Nullable Integer totalAttachments) {
    this.totalAttachments = totalAttachments;
  }

  /**
   * Replaces the list reference, and null is allowed. Passing an immutable list such as List.of()
   * makes a later addErrorsItem throw UnsupportedOperationException.
   */
  public LinkGraphBuildResult errors(List<String> errors) {
    this.errors = errors;
    return this;
  }

  /**
   * If the list was set to null, a new ArrayList is created first. For example,
   * errors(null).addErrorsItem("x") leaves errors as ["x"].
   */
  public LinkGraphBuildResult addErrorsItem(String errorsItem) {
    if (this.errors == null) {
      this.errors = new ArrayList<>();
    }
    this.errors.add(errorsItem);
    return this;
  }

  /**
   * Get errors
   * @return errors
  */
  
  @Schema(name = "errors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errors")
  public List<String> getErrors() {
    // Returns the live list, not a copy, so callers that add to it change this object and its
    // hashCode.
    return errors;
  }

  @JsonProperty("errors")
  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  public LinkGraphBuildResult warnings(List<String> warnings) {
    this.warnings = warnings;
    return this;
  }

  /**
   * Same lazy re-creation as addErrorsItem, applied to warnings.
   */
  public LinkGraphBuildResult addWarningsItem(String warningsItem) {
    if (this.warnings == null) {
      this.warnings = new ArrayList<>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

  /**
   * Get warnings
   * @return warnings
  */
  
  @Schema(name = "warnings", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("warnings")
  public List<String> getWarnings() {
    return warnings;
  }

  @JsonProperty("warnings")
  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass() rather than instanceof, so an instance of a subclass never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LinkGraphBuildResult linkGraphBuildResult = (LinkGraphBuildResult) o;
    // Objects.equals treats two nulls as equal, and List.equals compares elements in order. For
    // example, errors ["a","b"] and ["b","a"] make two results unequal.
    return Objects.equals(this.success, linkGraphBuildResult.success) &&
        Objects.equals(this.durationMs, linkGraphBuildResult.durationMs) &&
        Objects.equals(this.totalPages, linkGraphBuildResult.totalPages) &&
        Objects.equals(this.totalLinks, linkGraphBuildResult.totalLinks) &&
        Objects.equals(this.totalAttachments, linkGraphBuildResult.totalAttachments) &&
        Objects.equals(this.errors, linkGraphBuildResult.errors) &&
        Objects.equals(this.warnings, linkGraphBuildResult.warnings);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, keeping the two consistent. Mutating a
    // list changes the hash, so an instance stored as a HashMap key or HashSet element must not be
    // mutated.
    return Objects.hash(success, durationMs, totalPages, totalLinks, totalAttachments, errors, warnings);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Produces one field per line so nested values can be indented beneath their labels.
    sb.append("class LinkGraphBuildResult {\n");
    sb.append("    success: ").append(toIndentedString(success)).append("\n");
    sb.append("    durationMs: ").append(toIndentedString(durationMs)).append("\n");
    sb.append("    totalPages: ").append(toIndentedString(totalPages)).append("\n");
    sb.append("    totalLinks: ").append(toIndentedString(totalLinks)).append("\n");
    sb.append("    totalAttachments: ").append(toIndentedString(totalAttachments)).append("\n");
    sb.append("    errors: ").append(toIndentedString(errors)).append("\n");
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Every newline inside a nested value's text gains four spaces, which keeps multi-line values
    // aligned under the field label. A null value prints as "null".
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }

  /**
   * The builder wraps exactly one instance and mutates it in place through its setters. No
   * separate state is kept.
   */
  public static class Builder {

    private LinkGraphBuildResult instance;

    public Builder() {
      this(new LinkGraphBuildResult());
    }

    protected Builder(LinkGraphBuildResult instance) {
      this.instance = instance;
    }

    /**
     * Copies field references only, so the errors and warnings lists end up shared between the
     * source and the new instance.
     */
    protected Builder copyOf(LinkGraphBuildResult value) {
      this.instance.setSuccess(value.success);
      this.instance.setDurationMs(value.durationMs);
      this.instance.setTotalPages(value.totalPages);
      this.instance.setTotalLinks(value.totalLinks);
      this.instance.setTotalAttachments(value.totalAttachments);
      this.instance.setErrors(value.errors);
      this.instance.setWarnings(value.warnings);
      return this;
    }

    /**
     * Each method forwards to the fluent setter on the wrapped instance and returns the builder
     * for chaining.
     */
    public LinkGraphBuildResult.Builder success(Boolean success) {
      this.instance.success(success);
      return this;
    }

    public LinkGraphBuildResult.Builder durationMs(Long durationMs) {
      this.instance.durationMs(durationMs);
      return this;
    }

    public LinkGraphBuildResult.Builder totalPages(Integer totalPages) {
      this.instance.totalPages(totalPages);
      return this;
    }

    public LinkGraphBuildResult.Builder totalLinks(Integer totalLinks) {
      this.instance.totalLinks(totalLinks);
      return this;
    }

    public LinkGraphBuildResult.Builder totalAttachments(Integer totalAttachments) {
      this.instance.totalAttachments(totalAttachments);
      return this;
    }

    public LinkGraphBuildResult.Builder errors(List<String> errors) {
      this.instance.errors(errors);
      return this;
    }

    public LinkGraphBuildResult.Builder warnings(List<String> warnings) {
      this.instance.warnings(warnings);
      return this;
    }
    
    /**
    * returns a built LinkGraphBuildResult instance.
    *
    * The builder is not reusable.
    */
    public LinkGraphBuildResult build() {
      // The return value is computed before the finally block clears the field. A second build()
      // therefore returns null, and any setter call after build() throws NullPointerException.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // Prints the builder's class and the wrapped instance, which reads "null" once build() has
      // run.
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
  * Create a builder with no initialized field.
  */
  public static LinkGraphBuildResult.Builder builder() {
    // The result has empty errors and warnings lists and every other field null.
    return new LinkGraphBuildResult.Builder();
  }

  /**
  * Create a builder with all fields initialized from {@code this} instance.
  */
  public LinkGraphBuildResult.Builder toBuilder() {
    // Changes made through this builder do not touch the original's scalar fields. However, both
    // objects keep the same list objects, so adding to the built copy's errors or warnings also
    // changes this instance.
    LinkGraphBuildResult.Builder builder = new LinkGraphBuildResult.Builder();
    return builder.copyOf(this);
  }

}
